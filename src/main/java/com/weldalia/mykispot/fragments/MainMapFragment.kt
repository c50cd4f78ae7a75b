/*
 * Shows trackers on a Google map and keeps their markers and status icons current. Once the layout
 * is measured, a Timer fires every 10 seconds and calls updateMarkerOnMap on the UI thread. That
 * call either refreshes only the selected tracker, with its status icons and rtt progress, or
 * refreshes every tracker when show-all mode is on. Each marker icon is made by filling the
 * rlMarker layout with the tracker's label, pin, date and picture and rendering it to a bitmap, so
 * that layout is shared state rewritten for each marker. The timer stops in onPause and restarts
 * in onResume, and a button sends a start request for real time tracking.
 */
package com.weldalia.mykispot.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.ProfileImageHandler
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.Utils
import com.weldalia.mykispot.activities.HomeActivity
import com.weldalia.mykispot.models.SafeZone
import com.weldalia.mykispot.models.TrackerInformation
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.JsonObject

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainMapFragment : Fragment() {
    /**
     * Stays null until the map-ready callback runs; every map call goes through ?. so updates
     * before then draw nothing.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Set in onPause and read in onResume, so the timer is restarted only after a pause, not on
     * the first resume, where onViewCreated has already started it.
     */
    var hasBeenToBackground = false
    /**
     * Set true at the start of each update round. The first tracker drawn in that round clears the
     * map and resets the flag, so later trackers of the same round are added on top of it.
     */
    var needMapClear = false
    /**
     * Counts every putTrackerOnMap call over the fragment's life; only the very first call zooms
     * in to level 18.
     */
    private var timesUpdated = 0
    /**
     * Request code that onRequestPermissionsResult matches to recognise the location answer.
     */
    private val LOCATION_PERMISSION_REQUEST = 1
    /**
     * Sent unchanged as the duration argument of the start request.
     */
    private var DURATION_OF_RTT = "10"
    /**
     * Max of progressRTT. A successful start fills the bar to this value, and updateRTTProgress
     * later sets the server's seconds left, so "300" fills half the bar.
     */
    private var DURATION_OF_RTT_IN_SECONDS = 600 //for the progress bar of rtt
    /**
     * Non-daemon timer thread; it is replaced rather than reused because a cancelled
     * java.util.Timer cannot accept new tasks.
     */
    var timer = Timer("updateTrackerInfoTimer", false)
    private val preferences: MyPreferences = MyPreferences()
    /**
     * Cleared at the start of each update round and refilled by putTrackerOnMap, each marker
     * tagged with its tracker id.
     */
    private var allMarkersIncluded: ArrayList<Marker> =
        ArrayList() //this is just to keep a list with all markers that we put on the map
    /**
     * Held by updateMarkerOnMap while it resets the flag and list and picks the mode; being
     * reentrant, the holding thread may re-enter it.
     */
    private val lockUpdateMarkers = ReentrantLock()


    companion object {
        // Kept in the companion, so every instance shares it; reloaded from preferences in
        // onViewCreated. Null counts as single-tracker mode in updateMarkerOnMap, but in
        // putTrackerOnMap only an explicit false allows recentring.
        var isShowAllTrackersActivated: Boolean? = false
        const val MAIN_MAP_FRAGMENT_TAG: String = "mainMap"
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main_map, container, false)
    }


    /**
     * Runs once getMapAsync delivers the map; only from here on do map calls elsewhere have an
     * effect.
     */
    private val callback = OnMapReadyCallback { gMap ->
        googleMap = gMap

        // Asks for fine location; if the user grants it later, onRequestPermissionsResult turns on
        // the my-location layer.
        this.getLocationAccess()
        googleMap?.uiSettings?.isCompassEnabled = false //to remove the compass


        // Whole-world view at zoom 1 until the first tracker position arrives and putTrackerOnMap
        // zooms in on it.
        googleMap?.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    0.0,
                    0.0
                ), 1F
            )
        )



        // With no context this passes null, which changeMapType ignores, leaving the map's current
        // type.
        changeMapType(
            context?.let {
                preferences.getString(
                    it,
                    "mapType",
                    "normal"
                )
            }
        ) //sets map type to what the user had choosen

        // The loading indicator stays up for the whole wait on getMapAsync and is hidden only
        // here.
        requireView().findViewById<View>(R.id.loadingIndicatorInMainMap)
            .setVisibility(View.INVISIBLE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the child map fragment is not found this is null, getMapAsync is skipped and the
        // callback never runs.
        val mapFragment = childFragmentManager.findFragmentById(R.id.mapMain) as SupportMapFragment?

        //for rtt duration in seconds progressBar
        requireView().findViewById<ProgressBar>(R.id.progressRTT)
            .setVisibility(View.INVISIBLE)
        // The bar starts hidden with max and progress both 600; updateRTTProgress or a successful
        // start request show it.
        requireView().findViewById<ProgressBar>(R.id.progressRTT)
            .max = DURATION_OF_RTT_IN_SECONDS
        requireView().findViewById<ProgressBar>(R.id.progressRTT)
            .progress = DURATION_OF_RTT_IN_SECONDS



        // Read from the ISALLTRACENABLE preference, default false; stays null when there is no
        // context.
        isShowAllTrackersActivated = context?.let {
            preferences.getBoolean(
                it,
                "ISALLTRACENABLE",
                false
            )
        } //get shared pref for it

        // Let's wait for the layout inflation and then update the map.
        requireView().findViewById<RelativeLayout>(R.id.rlMarker).post {
            // Both calls wait for this post so rlMarker has a measured size before the timer's
            // first tick, which fires with no delay.
            mapFragment?.getMapAsync(callback)
            startPeriodicTimerForTrackerInformation()
        }


        requireView().findViewById<ImageButton>(R.id.ibRealTimeTrackingButton)
            .setOnClickListener { startRealTimeTracking() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the non-daemon timer thread so no further ticks are scheduled.
        timer.cancel()
    }

    override fun onPause() {
        super.onPause()
        // Polling stops while the fragment is not in the foreground; onResume restarts it.
        timer.cancel()
        hasBeenToBackground = true
    }

    override fun onResume() {
        super.onResume()

        if (hasBeenToBackground) {
            // Restarts through a post on rlMarker, as onViewCreated does, so the immediate first
            // tick follows the layout pass.
            requireView().findViewById<RelativeLayout>(R.id.rlMarker).post {
                hasBeenToBackground = false
                startPeriodicTimerForTrackerInformation()
            }
        }
    }

    //updates the markers on the map every 10 sec
    fun startPeriodicTimerForTrackerInformation() {
        // Cancelling first means at most one timer started here keeps polling.
        timer.cancel()
        timer = Timer("updateTrackerInfoTimer", false)
        // Zero delay and a 10000 ms period; at fixed rate, a late run makes the following runs
        // come sooner to keep the average rate.
        timer.scheduleAtFixedRate(
            object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the timer thread, but views and the map must be changed on
                    // the main thread; once the activity is gone the tick is dropped.
                    activity?.runOnUiThread { updateMarkerOnMap() }
                }
            }, 0, 10000
        )
    }

    //We need gps accuracy
    private fun getLocationAccess() {
        // Already granted means the my-location layer is shown at once; otherwise the request goes
        // out and the answer comes later.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Takes effect only when googleMap is set, which is the case when called from the
            // map-ready callback.
            googleMap?.isMyLocationEnabled = true
        } else {
            // Asked through the fragment, so the answer comes to its onRequestPermissionsResult.
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST
            )
        }
    }

    //Returns to visible screen all trackers
    private fun fitAllTrackersToScreen() {
        val builder: LatLngBounds.Builder = LatLngBounds.Builder()

        val tempAllTrackersWithInfo: ArrayList<TrackerInformation> =
            TrackerInformationHandler.allTrackers

        // With fewer than two trackers nothing is fitted; a single tracker is framed by
        // putTrackerOnMap instead. Every entry of allTrackers goes into the bounds, including ones
        // that the update loop skips for zero coordinates.
        if (tempAllTrackersWithInfo.size < 2) {
            return
        }

        for (trackerOne: TrackerInformation in tempAllTrackersWithInfo) {
            builder.include(trackerOne.getLatlng())
        }
        val bounds: LatLngBounds = builder.build()

        //the last argument is the offset from the edges of the map - 40% of screen width
        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(
            bounds,
            this.resources.displayMetrics.widthPixels,
            this.resources.displayMetrics.heightPixels,
            ( this.resources.displayMetrics.widthPixels * 0.40).toInt()
        )

        // On a screen 1080 px wide the padding is 432 px on each side, leaving 216 px across for
        // the bounds, and the camera takes the highest zoom that still fits them.
        googleMap?.animateCamera(cameraUpdate)
    }

    /**
     * Needs rlMarker to have a nonzero size, which callers check, because bitmap creation fails on
     * zero width or height. Every view change above must finish before getBitmapFromView runs,
     * since the icon is a snapshot of the layout at that moment.
     */
    private fun putTrackerOnMap(trackerToBePut: TrackerInformation) {
        val options: MarkerOptions =
            MarkerOptions()
                .position(trackerToBePut.getLatlng())

        // Only the string "0" means offline; any other value takes the online branch.
        if (trackerToBePut.isOnline.equals("0")) { //trackerToBePut is offline
            requireView().findViewById<TextView>(R.id.tvAbovePin).text =
                this.resources.getText(R.string.offline)
            requireView().findViewById<TextView>(R.id.tvAbovePin)
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextRed))
            requireView().findViewById<ImageView>(R.id.imageWholeMarker)
                .setImageResource(R.drawable.custom_marker_offline)
            requireView().findViewById<RelativeLayout>(R.id.rlDialogCustomMarker)
                .setVisibility(View.VISIBLE)
        } else { //tracker is online
            requireView().findViewById<ImageView>(R.id.imageWholeMarker)
                .setImageResource(R.drawable.online_marker_pin)
            requireView().findViewById<RelativeLayout>(R.id.rlDialogCustomMarker)
                .setVisibility(View.INVISIBLE)
        }
        //if we have to show all trackers we let the user see only custom markers
        if (isShowAllTrackersActivated == true) {
            // In show-all mode the label box is always visible and shows the nickname in black,
            // replacing the offline text set above, while the offline pin image stays.
            requireView().findViewById<RelativeLayout>(R.id.rlDialogCustomMarker)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.tvAbovePin).text =
                trackerToBePut.nickname
            requireView().findViewById<TextView>(R.id.tvAbovePin)
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
        }
        // The date line is refreshed for every marker, whichever branch ran above.
        requireView().findViewById<TextView>(R.id.tvDateMarker).text =
            Utils.bakeStringForDateAndHour(
                trackerToBePut.dateWhenTakenInformation,
                this.resources,
                false
            )

        //we put the tracker pin picture below
        val pathToImage: String? =
            context?.let {
                preferences.getString(
                    it,
                    "profile_image_path" + trackerToBePut.getId(),
                    ""
                )
            }

        // An empty string is the stored default, meaning no picture was saved for this tracker id,
        // so the logo pin is used.
        if (pathToImage == "") { //this means that user don't have image for this tracker
            requireView().findViewById<ShapeableImageView>(R.id.imgInMarker)
                .setImageResource(R.drawable.logo_pin)
        } else { //it has an image we have to put it
            // Also overwrites the shared ProfileImageHandler.uriImageGlobal, so it ends up holding
            // the last marker's picture.
            ProfileImageHandler.uriImageGlobal = Uri.parse(pathToImage)
            requireView().findViewById<ShapeableImageView>(R.id.imgInMarker)
                .setImageURI(ProfileImageHandler.uriImageGlobal)
        }

        // Renders rlMarker as it looks right now; the next tracker overwrites the same views, but
        // this icon is already fixed.
        options.icon(
            BitmapDescriptorFactory.fromBitmap(
                getBitmapFromView(
                    requireView().findViewById(
                        R.id.rlMarker
                    )
                )
            )
        )


        // Null while the map is not ready; then no marker is recorded.
        val marker: Marker? = googleMap?.addMarker(options)

        if (marker != null) {
            allMarkersIncluded.add(marker)
            // The tag links the marker back to its tracker id.
            allMarkersIncluded.last().tag = trackerToBePut.getId()
        }


        //if isShowAllTrackersActivated is on then camera should not move
        timesUpdated++
        if (googleMap != null) {
            // The first call ever zooms to 18 on this tracker. Later calls recentre at the current
            // zoom only when the marker is outside the visible region and show-all is explicitly
            // false; in show-all mode fitAllTrackersToScreen moves the camera instead.
            if (timesUpdated == 1) {
                googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(trackerToBePut.getLatlng(), 18F))
            } else {
                if (!googleMap!!.projection.visibleRegion.latLngBounds.contains(marker?.position)
                    && isShowAllTrackersActivated == false
                ) {
                    googleMap!!.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            trackerToBePut.getLatlng(),
                            googleMap!!.cameraPosition.zoom
                        )
                    )
                }
            }
        }

        //we should put the safe zones on the map if there are any
        putSafeZonesOnMap(googleMap)

        // Accuracy is taken as meters, so an accuracy of 25 draws a circle 25 m in radius around
        // the point.
        val accuracyAroundThePoint = CircleOptions()
            .center(trackerToBePut.getLatlng())
            .radius(trackerToBePut.accuracy.toDouble()) // In meters
            .strokeWidth(0F)
            .fillColor(Color.parseColor("#8CA1FCFF"))


        // Added on every call; it disappears only when the map is next cleared.
        googleMap?.addCircle(accuracyAroundThePoint)
    }

    /**
     * Refreshes every tracker in allTrackers and draws one marker per tracker with usable
     * coordinates.
     */
    private fun updateManyMarkersOnMap() {
        //the view is not available
        if (view?.findViewById<ImageButton>(R.id.ibRealTimeTrackingButton) == null) {
            // Without the view, or without this button in it, nothing is touched, so the
            // requireView calls below cannot throw.
            return
        }
        // The rtt button and the info box belong to single-tracker mode, so they are hidden here.
        requireView().findViewById<ImageButton>(R.id.ibRealTimeTrackingButton)
            .setVisibility(View.INVISIBLE)
        requireView().findViewById<RelativeLayout>(R.id.trackerInformationBox)
            .setVisibility(View.INVISIBLE)

        val tempAllTrackersWithInfo: ArrayList<TrackerInformation> =
            TrackerInformationHandler.allTrackers

        //for all trackers we do next workflow for each of them
        activity?.runOnUiThread {
            //ForEach on every tracker with info
            tempAllTrackersWithInfo.forEach { trackerOne ->
                TrackerInformationHandler.getTrackerInformation(trackerOne.getId()) { success ->
                    if (success && isAdded) {
                        // A list emptied after the fetch means there is nothing to draw.
                        if (TrackerInformationHandler.allTrackers.size == 0) {
                            return@getTrackerInformation
                        } else {
                            //this means that for some reason the information is empty
                            if (trackerOne.getLatlng().latitude == 0.0
                                || trackerOne.getLatlng().longitude == 0.0
                            ) {
                                // A latitude or longitude of exactly 0.0 is taken as missing data,
                                // so that tracker is skipped.
                                return@getTrackerInformation
                            }
                            /*
                                    if relativelayout has width (it seems that has been loaded)
                                    we can put the marker information on it
                                */
                            if (requireView().findViewById<RelativeLayout>(R.id.rlMarker).width > 0 &&
                                requireView().findViewById<RelativeLayout>(R.id.rlMarker).height > 0
                            ) {

                                // Only the first tracker drawn in the round clears the map, wiping
                                // the previous round's markers and circles.
                                if (this.needMapClear) {
                                    googleMap?.clear()
                                    this.needMapClear = false
                                }
                                putTrackerOnMap(trackerOne)
                            }
                        }
                    }
                }
            }
            // Fits the camera around every position in allTrackers, and does nothing with fewer
            // than two.
            fitAllTrackersToScreen()
        }
    }

    /**
     * Refreshes only the selected tracker: one marker plus all of its status icons.
     */
    private fun updateOneMarkerOnMap() {
        //the view is not available
        if (view?.findViewById<ImageButton>(R.id.ibRealTimeTrackingButton) == null) {
            return
        }
        requireView().findViewById<ImageButton>(R.id.ibRealTimeTrackingButton)
            .setVisibility(View.VISIBLE)
        requireView().findViewById<RelativeLayout>(R.id.trackerInformationBox)
            .setVisibility(View.VISIBLE)

        // The selected tracker is fetched again and used only if the fetch reports success.
        TrackerInformationHandler.getTrackerInformation(TrackerInformationHandler.selectedTracker.getId()) { success ->
            if (success) {
                if (TrackerInformationHandler.allTrackers.size == 0) {
                    return@getTrackerInformation
                } else {
                    //this means that for some reason the information is empty
                    if (TrackerInformationHandler.selectedTracker.getLatlng().latitude == 0.0
                        || TrackerInformationHandler.selectedTracker.getLatlng().longitude == 0.0
                    ) {
                        return@getTrackerInformation
                    }
                    activity?.runOnUiThread {
                        /*
                            if relativelayout has width (it seems that has been loaded)
                            we can put the marker information on it
                        */
                        if (requireView().findViewById<RelativeLayout>(R.id.rlMarker).width > 0 &&
                            requireView().findViewById<RelativeLayout>(R.id.rlMarker).height > 0
                        ) {
                            // Clearing first leaves just this tracker's marker and circles on the
                            // map.
                            googleMap?.clear()
                            putTrackerOnMap(TrackerInformationHandler.selectedTracker)
                        }
                        (activity as HomeActivity).trackerMode = TrackerInformationHandler.selectedTracker.mode //to pick right button for tracker mode
                        // The status icons are refreshed even when the marker was not drawn
                        // because rlMarker had no size yet.
                        this.updateRTTProgress()
                        this.updateBatteryStatus()
                        this.updateSoundProfileStatus()
                        this.updateSignalType()
                        this.updateDNDStatus()
                        this.updateLightStatus()
                        (activity as HomeActivity).setRightImageForLightTorch() //set right image for the light
                    }
                }
            }
        }
    }

    /**
     * Called on the main thread by each timer tick.
     */
    fun updateMarkerOnMap() {
        lockUpdateMarkers.withLock {
            // Every round starts with a map clear pending and an empty marker list.
            needMapClear = true
            allMarkersIncluded.clear()
            //If user want to see all his trackers on the map
            when (isShowAllTrackersActivated) {
                true -> updateManyMarkersOnMap()
                false -> updateOneMarkerOnMap()
                // Null behaves like false: single-tracker mode.
                null -> updateOneMarkerOnMap()
            }
        }
    }

    /**
     * Uses progressRTT's max of 600; "0" hides the bar, and any other value must parse as an Int
     * or toInt throws.
     */
    internal fun updateRTTProgress() {
        val secondsLeft: String =
            TrackerInformationHandler.selectedTracker.realTimeTrackingSecondsLeft

        if (secondsLeft == "0") {
            requireView().findViewById<ProgressBar>(R.id.progressRTT)
                .setVisibility(View.INVISIBLE)
        } else {
            requireView().findViewById<ProgressBar>(R.id.progressRTT)
                .progress = secondsLeft.toInt()
            requireView().findViewById<ProgressBar>(R.id.progressRTT)
                .setVisibility(View.VISIBLE)
        }
    }


    //Basically we change image of sound profile
    internal fun updateSoundProfileStatus() {
        // Values other than "1" to "4" leave the current icon unchanged.
        when (TrackerInformationHandler.selectedTracker.soundProfile) {
            "1" ->
                requireView().findViewById<ImageButton>(R.id.ibSoundTypeTrackerTop)
                    .setImageResource(R.drawable.sound_vibrate_top_icon)

            "2" ->
                requireView().findViewById<ImageButton>(R.id.ibSoundTypeTrackerTop)
                    .setImageResource(R.drawable.sound_no_vibrate_top_icon)

            "3" ->
                requireView().findViewById<ImageButton>(R.id.ibSoundTypeTrackerTop)
                    .setImageResource(R.drawable.no_sound_vibrate_top_icon)

            "4" ->
                requireView().findViewById<ImageButton>(R.id.ibSoundTypeTrackerTop)
                    .setImageResource(R.drawable.no_sound_no_vibrate_top_icon)
        }
    }

    internal fun updateLightStatus() {
        val lightStatus: String? =
            TrackerInformationHandler.selectedTracker.lightStatus

        // "0" shows the button; any other value, null included, removes it from the layout.
        when (lightStatus) {
            "0" -> requireView().findViewById<ImageButton>(R.id.ibLightTurnOffPermanentlyTop)
                .visibility = View.VISIBLE

            else -> requireView().findViewById<ImageButton>(R.id.ibLightTurnOffPermanentlyTop)
                .visibility = View.GONE
        }
    }

    internal fun updateDNDStatus() {
        val isDND: Boolean =
            TrackerInformationHandler.selectedTracker.isDNDOn()

        // GONE rather than INVISIBLE, so the icon frees its space when not shown.
        if (isDND) {
            requireView().findViewById<ImageButton>(R.id.ibDndTop).setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<ImageButton>(R.id.ibDndTop).setVisibility(View.GONE)
        }
    }


    internal fun updateBatteryStatus() {
        val batteryStatusRawInPercents: Int =
            TrackerInformationHandler.selectedTracker.battery.toInt()

        // A battery of 40 falls in 26..50 and shows two stripes; values outside 0..100 keep the
        // previous icon. The value must parse as an Int.
        when (batteryStatusRawInPercents) {
            in 0..10 -> requireView().findViewById<ImageButton>(R.id.batteryStatusTracker)
                .setImageResource(R.drawable.icon_empty_battery)

            in 11..25 -> requireView().findViewById<ImageButton>(R.id.batteryStatusTracker)
                .setImageResource(R.drawable.battery_one_stripe_icon)

            in 26..50 -> requireView().findViewById<ImageButton>(R.id.batteryStatusTracker)
                .setImageResource(R.drawable.baterry_two_stripes_icon)

            in 51..75 -> requireView().findViewById<ImageButton>(R.id.batteryStatusTracker)
                .setImageResource(R.drawable.battery_three_stripes_icon)

            in 76..100 -> requireView().findViewById<ImageButton>(R.id.batteryStatusTracker)
                .setImageResource(R.drawable.battery_four_stripes_full_icon)
        }

        //also check if battery saving mode is on
        if (TrackerInformationHandler.selectedTracker.batterySaveMode == "1") {

            // Only "1" shows the battery saving icon.
            requireView().findViewById<ImageButton>(R.id.ibBatterySafeModeTop)
                .setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<ImageButton>(R.id.ibBatterySafeModeTop)
                .setVisibility(View.GONE)
        }
    }

    internal fun updateSignalType() {
        val signalType: String =
            TrackerInformationHandler.selectedTracker.signalType

        // Matching is exact and case-sensitive; any other string gets the fallback icon.
        when (signalType) {
            "GPS" -> requireView().findViewById<ImageButton>(R.id.connectionStatusTracker)
                .setImageResource(R.drawable.satellite_signal_icon)

            "WiFi" -> requireView().findViewById<ImageButton>(R.id.connectionStatusTracker)
                .setImageResource(R.drawable.wifi_signal_icon)

            else -> requireView().findViewById<ImageButton>(R.id.connectionStatusTracker)
                .setImageResource(R.drawable.ic_group_1305)
        }
    }

    //We need to show the safe zones on the map ->
    // here we are putting and updating the safe zones on the map
    private fun putSafeZonesOnMap(safeMap: GoogleMap?) {

        // Zones come from the selected tracker, not from the tracker just drawn. The historyMap
        // fragment is also told to redraw its zones, which needs a HomeActivity host and that
        // fragment to be present.
        val safeZoneOne: SafeZone? =
            TrackerInformationHandler.selectedTracker.getSafeZone1()

        val safeZoneTwo: SafeZone? =
            TrackerInformationHandler.selectedTracker.getSafeZone2()

        //Always when we are calling put,  we should call safe zones too
        ((activity as HomeActivity).fragmentManager.findFragmentByTag("historyMap") as HistoryMapFragment).putSafeZonesOnMap()

        // Only zones with active equal to 1 are drawn.
        if (safeZoneOne != null && safeZoneOne.active == 1) {
            //safe zone one color
            val circleColorOne: String? =
                context?.let {
                    // Colour is stored per zone and per tracker id; without a stored value the
                    // given default string is parsed.
                    preferences.getString(
                        it,
                        "safe_zone_1color" + TrackerInformationHandler.selectedTracker.getId(),
                        "#5949C8F8"
                    )
                }

            //there is a safe zone one on the map

            val safeZoneOptions: CircleOptions = CircleOptions()
                .center(safeZoneOne.latlng)
                .radius(safeZoneOne.radiusDouble * 1000) // In meters * 1000 is for m to km
                .strokeWidth(0F)
                .fillColor(Color.parseColor(circleColorOne)) //save color and get it here

            // radiusDouble is scaled by 1000, so a value of 0.5 draws a 500 m circle.
            safeMap?.addCircle(safeZoneOptions)
        }

        // Same steps as zone one, using its own colour key and default.
        if (safeZoneTwo != null && safeZoneTwo.active == 1) {
            val circleColorTwo: String? =
                context?.let {
                    preferences.getString(
                        it,
                        "safe_zone_2color" + TrackerInformationHandler.selectedTracker.getId(), //first save color and then get it here
                        "#59D8389D"
                    )
                } //default one is red

//there is a safe zone two on the map
            val safeZoneOptions: CircleOptions = CircleOptions()
                .center(safeZoneTwo.latlng)
                .radius(safeZoneTwo.radiusDouble * 1000) // In meters * 1000 is for m to km
                .strokeWidth(0F)
                .fillColor(Color.parseColor(circleColorTwo)) //save color and get it here

            // Drawn after zone one, so it lies on top where the two overlap.
            safeMap?.addCircle(safeZoneOptions)
        }
    }

    //getBitmapFromView returns Bitmap out of a view
    private fun getBitmapFromView(view: View): Bitmap {

        //Define a bitmap with the same size as the view
        val returnedBitmap: Bitmap =
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)

        // draw the view on a canvas bound to the bitmap
        view.draw(Canvas(returnedBitmap))

        //return the bitmap
        return returnedBitmap
    }


    //for sending request to "start" Real Time Tracking
    private fun startRealTimeTracking() {

        // The tracker selected at tap time is the one the request is sent for.
        val trackerId: String = TrackerInformationHandler.selectedTracker.getId()

        val apiInterface: ApiInterface =
            RetrofitInstance.retrofitInstance.create(ApiInterface::class.java)
        // Retrofit enqueue runs the call in the background and hands the result to one of the two
        // callbacks.
        apiInterface.startRealTimeTracking(
            Token.getAuthorization(), trackerId, DURATION_OF_RTT
        ).enqueue(object : Callback<JsonObject> {

            override fun onResponse(
                call: Call<JsonObject>,
                response: Response<JsonObject>
            ) {
                // The fragment may have left its activity before the reply arrives; requireView
                // and resources would then throw.
                if (!isAdded) return
                // A null body, a missing isok key, or a false value all end in the error branch.
                val isOk: Boolean? = response.body()?.get("isok")?.asBoolean

                // Both an HTTP 200 and isok true are required to count as success.
                if (response.code() == 200 && isOk ?: false) {
                    // The bar restarts full at 600 and is shown.
                    requireView().findViewById<ProgressBar>(R.id.progressRTT)
                        .setProgress(DURATION_OF_RTT_IN_SECONDS)
                    requireView().findViewById<ProgressBar>(R.id.progressRTT)
                        .setVisibility(View.VISIBLE)

                    Toast.makeText(
                        context,
                        R.string.rtt_on,
                        Toast.LENGTH_SHORT
                    ).show()
                } else { //the request was not successful
                    // Errors go to Utils.handleErrorOnRequest with the application context.
                    activity?.applicationContext?.let {
                        Utils.handleErrorOnRequest(
                            it, response,
                            resources
                        )
                    }
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // The same attachment check as in onResponse applies before the toast.
                if (!isAdded) return
                Toast.makeText(
                    context,
                    this@MainMapFragment.resources.getString(R.string.problem_sending_command),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }


    /**
     * Receives the answer to the location request made through the fragment in getLocationAccess.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            LOCATION_PERMISSION_REQUEST -> {
                // Any granted entry is enough to turn on the location layer.
                if (grantResults.contains(
                        PackageManager.PERMISSION_GRANTED
                    )
                ) {
                    // No effect if the map is not ready yet.
                    googleMap?.isMyLocationEnabled = true
                }
            }
            else -> {}
        }
    }

    /**
     * Only "normal" and "satellite" change the map type; other values or null leave it as is.
     */
    fun changeMapType(imageButtonTag: String?) {
        when (imageButtonTag) {
            "normal" -> googleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
            "satellite" -> googleMap?.mapType = GoogleMap.MAP_TYPE_SATELLITE
        }
    }

}
