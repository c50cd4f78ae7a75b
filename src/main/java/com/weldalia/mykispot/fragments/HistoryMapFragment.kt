/*
 * Shows the selected tracker's position history for one calendar day on a Google Map, as one
 * marker per history point plus up to two safe-zone circles. A date change, the play button or the
 * magnet button calls putTrackerOnMapHistory; its answer clears the map, redraws the safe zones,
 * may thin the points with filterCloseLocations, sets play or normal mode, fits the camera and
 * starts putMarkerOnMap at index 0. putMarkerOnMap then walks the list, either straight away or
 * one Timer step per point at the current interval. The fields pointToBePutOnMap, interval, the
 * two mode flags and the play button's tag are shared by all of these paths, and every map change
 * is posted to the UI thread.
 */
package com.weldalia.mykispot.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.R
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.models.HistoryPoint
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.format.ArrayWeekDayFormatter
import com.prolificinteractive.materialcalendarview.format.MonthArrayTitleFormatter
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate

class HistoryMapFragment : Fragment() {
    private var googleMap: GoogleMap? = null
    /**
     * False until the first marker is drawn, which then zooms to level 18 on it; it is never
     * reset, so this happens once per fragment instance.
     */
    private var setZoom = false

    /**
     * Flipped by the magnet button; while true, each loaded list is passed through
     * filterCloseLocations before drawing.
     */
    var isMagnetON = false//False by default


    /**
     * The list being drawn, replaced on each load answer; pending play steps compare their
     * captured list by identity against this field to tell whether a newer load has taken over.
     */
    var pointToBePutOnMap = ArrayList<HistoryPoint>()

    /**
     * Set as a pair by putTrackerOnMapHistory, so after the first load exactly one of the two is
     * true; putMarkerOnMap uses them to choose timed or immediate recursion.
     */
    var inPlayMode = false
    var inNormalMode = false

    /**
     * Delay in milliseconds between play steps: 1000, 500 and 250 for the x1, x2 and x3 states,
     * and 0 whenever a normal-mode load is started.
     */
    private var interval = 0L

    private var preferences = MyPreferences()

    /**
     * Kept so putSafeZonesOnMap can remove the previous circles before adding new ones.
     */
    private var safeZone1Circle: Circle? = null
    private var safeZone2Circle: Circle? = null


    /**
     * Stores the map, starts it at zoom 1 over latitude and longitude 0, applies the saved map
     * type, then calls putMarkerOnMap(0) so that points loaded before the map was ready get drawn
     * now.
     */
    private val callback = OnMapReadyCallback { googleMap ->

        this.googleMap = googleMap

        if (googleMap != null) {
            val startingZoom = 1.0F
            val startingPosition = LatLng(0.0, 0.0)
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startingPosition, startingZoom))

        }
        // Without a context the argument is null and changeMapType leaves the type unchanged.
        changeMapType(context?.let { preferences.getString(it, "mapType", "normal") })
        putMarkerOnMap(0)

    }

    companion object {


        const val HISTORY_MAP_FRAGMENT_TAG = "historyMap"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_history_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setCalendar runs before getMapAsync and already starts today's load, so the answer can
        // arrive before the map exists.
        val mapFragment =
            childFragmentManager.findFragmentById(R.id.mapHistory) as SupportMapFragment?

        setCalendar()

        mapFragment?.getMapAsync(callback)

        setListeners()

    }

    private fun setListeners() {
        ///Play button click listener
        requireView().findViewById<RelativeLayout>(R.id.rl_play).setOnClickListener {
            // The tag works as a small state machine: x0 starts playback at 1000 ms and moves to
            // x1, x1 and x2 only shorten the interval, and x3 stops playback and redraws every
            // point at once, back to x0.
            when (requireView().findViewById<RelativeLayout>(R.id.rl_play).tag) {
                "x0" -> {
                    // Cleared here as well as in the load answer, so the old markers go away while
                    // the new load is pending.
                    googleMap?.clear()
                    putSafeZonesOnMap()
                    interval = 1000
                    setRightImageAndTagForPlayButton(1)

                    putTrackerOnMapHistory(
                        TrackerInformationHandler.selectedTracker.id,
                        requireView().findViewById<MaterialCalendarView>(R.id.cvCalendar).selectedDate?.date.toString(),
                        true

                    )


                }
                "x1" -> {
                    // Only the delay changes; the running playback keeps its list and picks up 500
                    // ms from its next scheduled step.
                    interval = 500
                    setRightImageAndTagForPlayButton(2)
                }
                "x2" -> {
                    interval = 250
                    setRightImageAndTagForPlayButton(3)

                }
                "x3" -> {
                    // The normal-mode reload replaces pointToBePutOnMap, so the pending play step
                    // finds a different list and ends the old playback.
                    googleMap?.clear()
                    putSafeZonesOnMap()
                    interval = 0
                    setRightImageAndTagForPlayButton(0)
                    putTrackerOnMapHistory(
                        TrackerInformationHandler.selectedTracker.id,
                        requireView().findViewById<MaterialCalendarView>(R.id.cvCalendar).selectedDate?.date.toString(),
                        false

                    )

                }

            }

        }

        //Magnet button click listener
        requireView().findViewById<RelativeLayout>(R.id.rl_magnet).setOnClickListener {
            // Each press swaps the icon and reloads the selected day in normal mode, which draws
            // all points and ends with the play button reset to x0.
            isMagnetON = !isMagnetON

            if (isMagnetON) {
                requireView().findViewById<ImageView>(R.id.iv_magnet)
                    .setImageResource(R.drawable.magnet_on_history_new)

            } else {
                requireView().findViewById<ImageView>(R.id.iv_magnet)
                    .setImageResource(R.drawable.magnet_off_history_new)
            }
            interval = 0

            putTrackerOnMapHistory(
                TrackerInformationHandler.selectedTracker.id,
                requireView().findViewById<MaterialCalendarView>(R.id.cvCalendar).selectedDate?.date.toString(),
                false

            )


        }
    }

    ///*Sets the Play button image and tag for the given state*/
    private fun setRightImageAndTagForPlayButton(position: Int) {
        // Posted to the UI thread, where putMarkerOnMap and the answers also run.
        activity?.runOnUiThread {
            // Positions 0 to 3 set tags x0 to x3 with their icons; any other value changes
            // nothing.
            when (position) {
                /*
                1-x1
                2-x2
                3-x3
                0-set back to x0*/
                0 -> {
                    requireView().findViewById<RelativeLayout>(R.id.rl_play).tag = "x0"
                    requireView().findViewById<ImageView>(R.id.iv_play)
                        .setImageResource(R.drawable.play_trackers_on_map_history)
                }
                1 -> {

                    requireView().findViewById<RelativeLayout>(R.id.rl_play).tag = "x1"
                    requireView().findViewById<ImageView>(R.id.iv_play)
                        .setImageResource(R.drawable.play_x1)
                }
                2 -> {

                    requireView().findViewById<RelativeLayout>(R.id.rl_play).tag = "x2"
                    requireView().findViewById<ImageView>(R.id.iv_play)
                        .setImageResource(R.drawable.play_x2)
                }

                3 -> {
                    requireView().findViewById<RelativeLayout>(R.id.rl_play).tag = "x3"
                    requireView().findViewById<ImageView>(R.id.iv_play)
                        .setImageResource(R.drawable.play_x3)

                }
            }

        }


    }

    //Loads the tracker's history for the given date and puts it on the map
    private fun putTrackerOnMapHistory(
        idOfTracker: String,
        date: String,
        calledForPlay: Boolean,

        ) {
        // The result comes back through the lambda; everything drawn for a day starts from here.
        TrackerInformationHandler.getTrackerHistoryPositionWithDate(
            idOfTracker,
            date,
            { historyPointArray ->
                if (!isAdded) return@getTrackerHistoryPositionWithDate
                // Cleared on the answer, so loads that overlap do not add up on the map.
                googleMap?.clear()
                // Clearing the map also removed the old circles, so the safe zones are drawn again
                // before the markers.
                putSafeZonesOnMap()
                pointToBePutOnMap = historyPointArray

                // filterCloseLocations calls its lambda before returning, so the filtered list is
                // in place before drawing; for an empty list the lambda is not called and the
                // empty list stays.
                if (isMagnetON) {
                    filterCloseLocations(historyPointArray) { filteredPoints ->
                        pointToBePutOnMap = filteredPoints
                    }
                }

                if (calledForPlay) {
                    inPlayMode = true
                    inNormalMode = false
                } else {
                    inPlayMode = false
                    inNormalMode = true
                }


                // The camera is fitted first; for fewer than two points fitAllTrackersToScreen
                // leaves it unchanged.
                fitAllTrackersToScreen(pointToBePutOnMap)
                putMarkerOnMap(0)//Fires the recursive function for adding trackers to map
            })
    }


    /*Recursive (in play mode the next marker is added after the current interval, in normal mode right away)
    * Gets called the first time when date is change in calendar then continues trying to find next index until reaches historyPointsArray size
    */
    fun putMarkerOnMap(indexOfHistoryPoint: Int) {
        // No points, or an index past the end, resets the play button to x0 and ends the walk.
        if (pointToBePutOnMap.isEmpty()) {
            setRightImageAndTagForPlayButton(0)
            return
        }
        if (pointToBePutOnMap.size <= indexOfHistoryPoint) {
            setRightImageAndTagForPlayButton(0)

            return
        }/*if no trackers in array return*/
        val pointOfIndex = pointToBePutOnMap[indexOfHistoryPoint]

        val markerOptions: MarkerOptions? = MarkerOptions().position(pointOfIndex.latlng)
        // drop(11) removes the first eleven characters of time, so a string of eleven or fewer
        // characters gives an empty title.
        markerOptions?.title(pointOfIndex.time.drop(11))

        // Icon by source type: "UD2" and "GPS" get the satellite icon, exactly "WiFi" gets the
        // Wi-Fi icon (case matters here, unlike in filterCloseLocations), any other type the
        // default icon.
        if (pointOfIndex.type == "UD2" || pointOfIndex.type == "GPS") {

            markerOptions?.icon(
                BitmapDescriptorFactory.fromBitmap(
                    context?.let {
                        AppCompatResources.getDrawable(
                            it, R.drawable.satellite_marker_svg_small
                        )
                    }?.toBitmap()

                )
            )
        } else if (pointOfIndex.type == "WiFi") {
            markerOptions?.icon(
                BitmapDescriptorFactory.fromBitmap(
                    context?.let {
                        AppCompatResources.getDrawable(
                            it, R.drawable.wifi_marker_svg_small
                        )
                    }?.toBitmap()

                )
            )
        } else {

            markerOptions?.icon(
                BitmapDescriptorFactory.fromBitmap(
                    context?.let {
                        AppCompatResources.getDrawable(
                            it, R.drawable.ic_group_1306
                        )
                    }?.toBitmap()

                )
            )

        }


        if (markerOptions != null) {
            activity?.runOnUiThread {
                // Before the map is ready this point is skipped, but the walk goes on; the
                // map-ready callback starts again from index 0.
                val googleMap = googleMap ?: return@runOnUiThread // drawn once the map is ready
                val marker = googleMap.addMarker(markerOptions)
                if (inPlayMode) {
                    // In play mode each new marker's info window opens, and the map shows only one
                    // at a time, so the time label follows the playback.
                    marker?.showInfoWindow()

                }
                val bounds: LatLngBounds = googleMap.projection.visibleRegion.latLngBounds
                // A marker outside the visible region moves the camera onto it at the same zoom,
                // so playback stays in view.
                if (!bounds.contains(marker?.position)) {
                    //place not on map
                    val zoom = googleMap.cameraPosition.zoom
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pointOfIndex.latlng, zoom))

                }

                if (setZoom) {
                } else {
                    setZoom = true
                    googleMap.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            pointOfIndex.latlng,
                            18.0f
                        )
                    )

                }
            }
        }



        // interval is read when each step is scheduled, so a speed change from the play button
        // takes effect on the next marker, not the pending one. Each step creates its own Timer,
        // ended once it fires; the step runs on the UI thread, and only while no newer load has
        // replaced the list, so an older playback stops there.
        if (pointToBePutOnMap.size > indexOfHistoryPoint + 1) {//if index doesnt get out of bounds
            // In play mode the step is scheduled on a Timer; in normal mode the next call runs at
            // once.
            var nextTrackerIndexToBeDisplayed = indexOfHistoryPoint + 1

            if (inPlayMode) {
                val timer = Timer()
                // Captured so the step can check it still belongs to the current load.
                val points = pointToBePutOnMap

                timer.schedule(object : TimerTask() {
                    override fun run() {
                        timer.cancel()
                        // The step is dropped if the fragment has no activity by then.
                        activity?.runOnUiThread { if (points === pointToBePutOnMap) putMarkerOnMap(nextTrackerIndexToBeDisplayed) }
                    }

                }, (this.interval))
            }
            if (inNormalMode) {
                // Immediate recursion draws the whole list in one pass, with one stack frame per
                // point.
                putMarkerOnMap(nextTrackerIndexToBeDisplayed)
            }


        } else {
            // The last point has been drawn, so the play button goes back to x0.
            setRightImageAndTagForPlayButton(0)
        }

    }


    /**
     * Builds bounds around all points and animates the camera to show them, with padding equal to
     * 40% of the screen width on each side; for example, a 1080-pixel-wide screen gives 432
     * pixels. Screen size is passed explicitly, so the map's own layout size is not needed.
     */
    fun fitAllTrackersToScreen(allHistoryPoints: ArrayList<HistoryPoint>) { /*Zooms out the map so all the trackers are shown on
    * screen*/
        val boundsBuilder = LatLngBounds.Builder()
        if (allHistoryPoints.size < 2) {
            return
        }

        for (historyPoint in allHistoryPoints) {
            boundsBuilder.include(historyPoint.latlng)
        }
        val bounds = boundsBuilder.build()

        val width = resources.displayMetrics.widthPixels
        //The height of the screen
        val height = resources.displayMetrics.heightPixels
        //The padding between the borders of the screen and the trackers on the map
        val padding = (width * 0.40).toInt()

        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)
        googleMap?.animateCamera(cameraUpdate)

    }

    /**
     * Removes the previous circles, then draws each zone whose active flag is 1. The radius is
     * multiplied by 1000 because CircleOptions takes metres, so a radiusDouble of 0.5 gives a 500
     * m circle. Fill colours come from a per-tracker preference key, with a fixed default colour
     * for each zone. Without a map the circle fields become null.
     */
    fun putSafeZonesOnMap() { /*Gets the safe zones and adds them to the map using the colours from preferences and removes previous ones*/

        val safeZone1 = TrackerInformationHandler.selectedTracker.safeZone1
        val safeZone2 = TrackerInformationHandler.selectedTracker.safeZone2
        val googleMapHolder = googleMap

        safeZone1Circle?.remove()
        safeZone2Circle?.remove()

        if (safeZone1 != null) {
            if (safeZone1.active == 1) {

                val colorString = context?.let {
                    preferences.getString(
                        it, "safe_zone_1color${TrackerInformationHandler.selectedTracker.id}",
                        "#5949C8F8"
                    )
                }
                safeZone1Circle = googleMapHolder?.addCircle(
                    CircleOptions().center(safeZone1.latlng).radius(safeZone1.radiusDouble * 1000)
                        .strokeWidth(0f).fillColor(Color.parseColor(colorString))
                )
            }
        }
        if (safeZone2 != null) {
            if (safeZone2.active == 1) {
                val colorString = context?.let {
                    preferences.getString(
                        it, "safe_zone_2color${TrackerInformationHandler.selectedTracker.id}",
                        "#59D8389D"
                    )
                }

                safeZone2Circle = googleMapHolder?.addCircle(
                    CircleOptions().center(safeZone2.latlng).radius(safeZone2.radiusDouble * 1000)
                        .strokeWidth(0f).fillColor(Color.parseColor(colorString))
                )
            }
        }

    }


    /**
     * LocalDate.toString gives the ISO form yyyy-MM-dd, the same form the calendar dates use.
     */
    fun updateMarkersOnMapForCurrentDay() {
        putTrackerOnMapHistory(
            TrackerInformationHandler.selectedTracker.id,
            LocalDate.now().toString(),
            false
        )

    }

    /**
     * Limits selection to a fixed first day through today, with weeks starting on Monday and month
     * and weekday names from app resources, selects today, and reloads the chosen day in normal
     * mode on every date change.
     */
    private fun setCalendar() {
        requireView().findViewById<MaterialCalendarView>(R.id.cvCalendar)
            .setCurrentDate(LocalDate.now())
        requireView().findViewById<MaterialCalendarView>(R.id.cvCalendar)
            .setSelectedDate(LocalDate.now())
        requireView().findViewById<MaterialCalendarView>(R.id.cvCalendar).state().edit()
            .setMaximumDate(LocalDate.now()).setFirstDayOfWeek(DayOfWeek.MONDAY)
            .setMinimumDate(LocalDate.of(2020, 3, 20)).commit()
        requireView().findViewById<MaterialCalendarView>(R.id.cvCalendar)
            .setTitleFormatter(
                MonthArrayTitleFormatter(
                    (this.resources.getTextArray(
                        R.array.custom_months
                    ))
                )
            )
        requireView().findViewById<MaterialCalendarView>(R.id.cvCalendar)
            .setWeekDayFormatter(
                ArrayWeekDayFormatter(
                    (this.resources.getTextArray(
                        R.array.custom_weekdays
                    ))
                )
            )

        requireView().findViewById<MaterialCalendarView>(R.id.cvCalendar)
            .setOnDateChangedListener { view, calendarDay, selected ->
                interval = 0
                putTrackerOnMapHistory(
                    TrackerInformationHandler.selectedTracker.id,
                    calendarDay.date.toString(),
                    false

                )
            }
        // Starts the first load for today in normal mode before the map callback is registered.
        interval = 0
        updateMarkersOnMapForCurrentDay()
    }

    /**
     * Keeps the first point, then keeps each later point whose latitude or longitude differs from
     * that first point, not from the last kept one, by more than a type-specific threshold: 0.0005
     * for GPS, 0.005 for GPRS and 0.002 for wifi, ignoring case. Points of any other type are
     * dropped unless they are first. The first point is compared with itself, gives 0 and is not
     * added twice. Example: with the first point at latitude 10.0000, a GPS point at 10.0003 is
     * dropped and one at 10.0010 is kept. Empty input returns without calling the lambda.
     */
    fun filterCloseLocations(
        historyPointsToBeFiltered: ArrayList<HistoryPoint>,
        onNotEmptyArray: (
            ArrayList<HistoryPoint>
        ) -> Unit
    ) { /*Filters the result if selected the magnet button by removing markers that are very close to the first one*/
        val filteredPoints = ArrayList<HistoryPoint>()
        if (historyPointsToBeFiltered.isEmpty()) {
            return
        }
        filteredPoints.add(historyPointsToBeFiltered[0])
        for (historyPoint in historyPointsToBeFiltered) {

            val latitudeSpan =
                abs((historyPoint.latlng.latitude - filteredPoints[0].latlng.latitude))
            val longitudeSpan =
                abs((historyPoint.latlng.longitude - filteredPoints[0].latlng.longitude))

            if ((latitudeSpan > 0.0005 || longitudeSpan > 0.0005) && historyPoint.type.equals(
                    "GPS",
                    true
                )
            ) {
                filteredPoints.add(historyPoint)

            } else if ((latitudeSpan > 0.005 || longitudeSpan > 0.005) && historyPoint.type.equals(
                    "GPRS",
                    true
                )
            ) {
                filteredPoints.add(historyPoint)
            } else if ((latitudeSpan > 0.002 || longitudeSpan > 0.002) && historyPoint.type.equals(
                    "wifi",
                    true
                )
            ) {

                filteredPoints.add(historyPoint)
            }

        }
        onNotEmptyArray(filteredPoints)


    }


    /**
     * Changes the map type
     * @param imageButtonTag String
     */
    fun changeMapType(imageButtonTag: String?) { /*Depending on the chosen map layer it toggles between normal map and satellite view*/
        // Only "normal" and "satellite" change the type; null, other values or a map that is not
        // ready leave it as it is.
        when (imageButtonTag) {

            "normal" -> googleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL

            "satellite" -> googleMap?.mapType = GoogleMap.MAP_TYPE_SATELLITE

        }

    }


}
