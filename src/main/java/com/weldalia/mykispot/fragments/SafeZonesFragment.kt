/*
 * Lets the user edit the two safe zones of the selected tracker on a map. Each zone is drawn as a
 * circle whose centre follows the camera target, whose radius comes from a seek bar and whose fill
 * comes from a four-colour picker. When the map is ready, and again on each switch between the two
 * zone tabs, the stored zone for that slot fills the controls and fields, or defaults are used if
 * the slot is empty. The fields latLng, radius (in meters), colorStringForCircle, soundMode and
 * key hold the working state: the listeners change it, and saving and the back-button check read
 * it. Saving posts the zone as JSON through Retrofit with the radius in km, and only a successful
 * reply stores the colour in preferences and may close the screen.
 */
package com.weldalia.mykispot.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.Utils
import com.weldalia.mykispot.activities.HomeActivity
import com.weldalia.mykispot.models.SafeZone
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject

import kotlin.math.pow

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Most methods and listeners here call requireView(), so they need the fragment's view to exist
 * when they run. The map callback and the posted runnables run later on the main thread.
 */
class SafeZonesFragment : Fragment() {

    companion object {
        const val SAFE_ZONES_TAG = "safezones"
    }

    /**
     * Null until the map callback runs. Every map call in this class goes through ?., so drawing
     * or moving the camera before then does nothing.
     */
    var myGoogleMap: GoogleMap? = null
    /**
     * Fill colours in the #AARRGGBB form that Color.parseColor reads. They are also the values
     * stored in preferences, and string equality against them chooses the picker icon.
     */
    val BLUE_COLOR = "#5949C8F8"
    val RED_COLOR = "#59F84949"
    val PINK_COLOR = "#59F849EC"
    val GREEN_COLOR = "#5965F849"
    /**
     * Radius limits in meters. maxRadius also scales the seek-bar curve, and onViewCreated
     * replaces the limits and the working radius in asset mode.
     */
    var defaultRadius: Double = 150.0
    var maxRadius = 5001.0
    var minRadius = 50.0
    /**
     * Slot being edited, "safe_zone_1" or "safe_zone_2". It picks the stored zone, the prefix of
     * the colour's preference key and the slot argument of the save request.
     */
    var key = "safe_zone_1"
    private var isInAssetMode = false
    /**
     * Alert profile sent as "profile": 1 is sound and vibrate, 2 sound only, 3 vibrate only and 4
     * mute, matching the four buttons.
     */
    private var soundMode: Int = 1
    /**
     * Zone centre. It follows the camera target while the map moves and is replaced by the stored
     * or tracker position when a slot loads.
     */
    var latLng:LatLng = LatLng(0.0,0.0)
    /**
     * Working radius in meters, while the stored zone and the request use km.
     */
    var radius = 150.0
    /**
     * Current fill colour. It is written to preferences only after a successful save.
     */
    var colorStringForCircle =  RED_COLOR
    private val preferences = MyPreferences()

    override fun onDestroy() {
        super.onDestroy()
        activity?.findViewById<BottomNavigationView>(R.id.bttm_nav)?.visibility = View.VISIBLE
    }

    /**
     * Panning the map moves the zone: each camera move takes the new target as the centre and
     * redraws the circle, so the user places the zone by centring the map on it.
     */
    private val callback = OnMapReadyCallback { googleMap ->
        googleMap.setOnCameraMoveListener {
            latLng = googleMap.cameraPosition.target
            drawCircleOnMap(radius, latLng, colorStringForCircle)
        }

        // The map is stored before the slot loads, because the loader moves the camera and draws
        // through myGoogleMap.
        this.myGoogleMap = googleMap
        setValuesToControllersAndDrawZone()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_safe_zones, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The map is delivered to callback later. Until then the map calls made by the listeners
        // do nothing.
        val mapFragment = childFragmentManager.findFragmentById(R.id.safeZoneMap) as SupportMapFragment?
        mapFragment?.getMapAsync(callback)
        // Asset-mode trackers get larger zones: the limits become 500..10000 m and the working
        // radius starts at 750 m, while defaultRadius stays 150.
        isInAssetMode = TrackerInformationHandler.selectedTracker.mode == "asset"
        if(isInAssetMode){
            defaultRadius = 150.0
            maxRadius = 10000.0
            minRadius = 500.0
            radius = 750.0
        }
        setTextButtonsLayoutForChangingZones()
        setListeners()
    }



    /**
     * Later redraws from camera moves and from the seek bar reuse the picked colour. The picker
     * panel is hidden again.
     */
    private fun setColorForSafeZoneListener(colorOfChoice: String){
        colorStringForCircle = colorOfChoice
        drawCircleOnMap(radius , latLng, colorOfChoice)
        requireView().findViewById<RelativeLayout>(R.id.rlColorPickerPanel).visibility = View.INVISIBLE
    }

    private fun setListeners() {
        requireView().findViewById<ImageButton>(R.id.ibPickColorForZone).setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.rlColorPickerPanel).visibility = View.VISIBLE
        }
        requireView().findViewById<ImageButton>(R.id.ibRedForZone).setOnClickListener {
            setColorForSafeZoneListener(RED_COLOR)
            requireView().findViewById<ImageButton>(R.id.ibPickColorForZone).setBackgroundResource(R.drawable.red_circle)
        }
        requireView().findViewById<ImageButton>(R.id.ibBlueForZone).setOnClickListener {
            setColorForSafeZoneListener(BLUE_COLOR)
            requireView().findViewById<ImageButton>(R.id.ibPickColorForZone).setBackgroundResource(R.drawable.blue_circle)
        }
        requireView().findViewById<ImageButton>(R.id.ibGreenForZone).setOnClickListener {
            setColorForSafeZoneListener(GREEN_COLOR)
            requireView().findViewById<ImageButton>(R.id.ibPickColorForZone).setBackgroundResource(R.drawable.green_circle)

        }
        requireView().findViewById<ImageButton>(R.id.ibPinkForZone).setOnClickListener {
            setColorForSafeZoneListener(PINK_COLOR)
            requireView().findViewById<ImageButton>(R.id.ibPickColorForZone).setBackgroundResource(R.drawable.pink_circle)
        }

        requireView().findViewById<Button>(R.id.buttonSaveSafeZones).setOnClickListener {
            // Saving forces a radius of at least 50 m. needClosing is true here, so a successful
            // save also leaves the screen.
            if(radius > 50){
                addSafeZone(true)
            }
            else {
                radius = 50.0
                addSafeZone(true)
            }
        }

        // The four profile buttons act as a radio group: each clears all four, selects the tapped
        // one and records its profile number.
        requireView().findViewById<ImageButton>(R.id.ibSoundAndVibrate).setOnClickListener{
            setAllSoundModesToFalse()
            requireView().findViewById<ImageButton>(R.id.ibSoundAndVibrate).isSelected = true
            soundMode = 1
        }

        requireView().findViewById<ImageButton>(R.id.ibSoundOnly).setOnClickListener{
            setAllSoundModesToFalse()
            requireView().findViewById<ImageButton>(R.id.ibSoundOnly).isSelected = true
            soundMode = 2
        }
        requireView().findViewById<ImageButton>(R.id.ibVibrateOnly).setOnClickListener{
            setAllSoundModesToFalse()
            requireView().findViewById<ImageButton>(R.id.ibVibrateOnly).isSelected = true
            soundMode = 3
        }
        requireView().findViewById<ImageButton>(R.id.ibMute).setOnClickListener{
            setAllSoundModesToFalse()
            requireView().findViewById<ImageButton>(R.id.ibMute).isSelected = true
            soundMode = 4
        }
        requireView().findViewById<ImageButton>(R.id.backButtonInSafeZones).setOnClickListener{
            // Back does not close directly. An unchanged zone closes the screen, otherwise the
            // save dialog decides.
            checkIfThereAreAnyChanges(true)
        }

        requireView().findViewById<SeekBar>(R.id.seekBarRadius).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // This also fires when code sets progress to a new value, as the loader does, so
            // loading a slot redraws and rezooms before the loader overwrites radius. In normal
            // mode, progress 50 gives (50/21.618)^3 ≈ 12.37, times 5001/100 ≈ 619, plus 50 ≈ 669
            // m.
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                // Cubic scale from progress to meters: finer steps for small radii
                var radius = minRadius + (progress / 21.618).pow(3.0) / 100 * maxRadius
                // In asset mode the curve can pass 10000 m. The cap is applied before the field is
                // set, so the saved radius is the one shown and drawn.
                if (radius > 10000) radius = 10000.0
                // In asset mode, progress 100 gives about 98.98/100 × 10000 + 500 ≈ 10398 m, which
                // the cap above cuts to 10000.
                this@SafeZonesFragment.radius = radius
                requireView().findViewById<TextView>(R.id.tvRadiusText).text = radius.toInt().toString() + "m"
                drawCircleOnMap(radius,latLng,colorStringForCircle)
                zoomMapCameraWithSaveZoneRadius(radius)

            }
            override fun onStartTrackingTouch(seek: SeekBar) {
            }
            override fun onStopTrackingTouch(seek: SeekBar) {
            }
        })

        // Switching tabs sets key before reloading, so the loader reads the other slot. Edits to
        // the previous slot are replaced without a prompt.
        requireView().findViewById<Button>(R.id.buttonForSafeZone1).setOnClickListener {
            handleButtonsLayoutForChangingZones(1)
            key = "safe_zone_1"
            setValuesToControllersAndDrawZone()
        }

        requireView().findViewById<Button>(R.id.buttonForSafeZone2).setOnClickListener {
            handleButtonsLayoutForChangingZones(2)
            key = "safe_zone_2"
            setValuesToControllersAndDrawZone()
        }
    }


    private fun progressToMeters(progress: Int): Double {
        return progress * 50.0
    }

    /**
     * Chooses a zoom level from the radius in meters, animates the camera to it and returns it, so
     * callers can also pass it to newLatLngZoom. For example, 750 m falls in 500..850: the camera
     * animates to 14 and 14 is returned.
     */
    internal fun zoomMapCameraWithSaveZoneRadius(radius: Double):Float{
        val cusu156 = CameraUpdateFactory.zoomTo(15.6f)
        val cusu15 = CameraUpdateFactory.zoomTo(15f)
        val cusu145 = CameraUpdateFactory.zoomTo(14.5f)
        val cusu14 = CameraUpdateFactory.zoomTo(14f)
        val cusu135 = CameraUpdateFactory.zoomTo(13.5f)
        val cusu13 = CameraUpdateFactory.zoomTo(13f)
        val cusu125 = CameraUpdateFactory.zoomTo(12.5f)
        val cusu12 = CameraUpdateFactory.zoomTo(12f)
        val cusu115 = CameraUpdateFactory.zoomTo(11.5f)
        val cusu113 = CameraUpdateFactory.zoomTo(11.3f)
        val cusu10 = CameraUpdateFactory.zoomTo(10f)

        // Ranges are inclusive and share their end points, so the first match wins: 95.0 m takes
        // 15.6, not 15. Asset-mode sizes above 5001 m, up to the 10000 m cap, take 10. A radius
        // outside 50..10000 m falls to else: the camera is not animated and 15.6 is returned.
        return when (radius) {
            in 50.0..95.0 -> {
                myGoogleMap?.animateCamera(cusu156)
                15.6f
            }
            in 95.0..220.0 ->{
                myGoogleMap?.animateCamera(cusu15)
                15.0f
            }
            in 220.0..500.0 ->{
                myGoogleMap?.animateCamera(cusu145)
                14.5f
            }
            in 500.0..850.0 ->{
                myGoogleMap?.animateCamera(cusu14)
                14.0f
            }
            in 850.0..1000.0 ->{
                myGoogleMap?.animateCamera(cusu135)
                13.5f
            }
            in 1000.0..1600.0 ->{
                myGoogleMap?.animateCamera(cusu13)
                13f
            }
            in 1600.0..2450.0 ->{
                myGoogleMap?.animateCamera(cusu125)
                12.5f
            }
            in 2450.0..3300.0 ->{
                myGoogleMap?.animateCamera(cusu12)
                12f
            }
            in 3300.0..4400.0 ->{
                myGoogleMap?.animateCamera(cusu115)
                11.5f
            }
            in 4400.0..5001.0 ->{
                myGoogleMap?.animateCamera(cusu113)
                11f
            }
            in 5001.0..10000.0 ->{
                myGoogleMap?.animateCamera(cusu10)
                10f
            }
            else -> {
                15.6f
            }
        }
    }


    /**
     * Clears all four profile buttons. Callers then select one of them.
     */
    internal fun setAllSoundModesToFalse(){
         requireView().findViewById<ImageButton>(R.id.ibSoundOnly).isSelected = false
         requireView().findViewById<ImageButton>(R.id.ibVibrateOnly).isSelected = false
         requireView().findViewById<ImageButton>(R.id.ibSoundAndVibrate).isSelected = false
         requireView().findViewById<ImageButton>(R.id.ibMute).isSelected = false
    }

    /**
     * Styles the zone tabs: the active tab gets the accent text colour and a visible underline,
     * the other grey text and a hidden underline. Values other than 1 or 2 change nothing.
     */
    private fun handleButtonsLayoutForChangingZones(activePosition: Int){
        if(activePosition == 1 ) {
            requireView().findViewById<Button>(R.id.buttonForSafeZone1).setTextColor(Color.parseColor("#009490"))
            requireView().findViewById<Button>(R.id.buttonForSafeZone2).setTextColor(Color.parseColor("#707070"))
            requireView().findViewById<View>(R.id.lineUnderButtonForSafeZone1).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.lineUnderButtonForSafeZone2).visibility = View.INVISIBLE
        }
        if(activePosition == 2 ) {
            requireView().findViewById<Button>(R.id.buttonForSafeZone2).setTextColor(Color.parseColor("#009490"))
            requireView().findViewById<Button>(R.id.buttonForSafeZone1).setTextColor(Color.parseColor("#707070"))
            requireView().findViewById<View>(R.id.lineUnderButtonForSafeZone2).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.lineUnderButtonForSafeZone1).visibility = View.INVISIBLE
        }
    }


    /**
     * Labels each tab with its stored zone name, or with the default string when the name is null
     * or empty. The updates are posted through the first button, so they run later on the main
     * thread.
     */
    private fun setTextButtonsLayoutForChangingZones(){
        val tracker = TrackerInformationHandler.selectedTracker
        if (tracker.safeZone1?.name != null && tracker.safeZone1?.name != "") {
            requireView().findViewById<Button>(R.id.buttonForSafeZone1).post {
                requireView().findViewById<Button>(R.id.buttonForSafeZone1).text = tracker.safeZone1?.name
            }
        }else requireView().findViewById<Button>(R.id.buttonForSafeZone1).post {
            requireView().findViewById<Button>(R.id.buttonForSafeZone1).setText(R.string.safe_zone1)
        }
        if (tracker.safeZone2?.name != null && tracker.safeZone2?.name != "") {
            requireView().findViewById<Button>(R.id.buttonForSafeZone1).post {
                requireView().findViewById<Button>(R.id.buttonForSafeZone2).text = tracker.safeZone2?.name
            }

        }else requireView().findViewById<Button>(R.id.buttonForSafeZone1).post {
            requireView().findViewById<Button>(R.id.buttonForSafeZone2).setText(R.string.safe_zone2)
        }
    }

    /**
     * Loads the slot named by key into the controls and draws it. The colour is read from
     * preferences under the slot prefix plus the tracker id, with blue as the default for slot 1
     * and red for slot 2. A value matching none of the four constants leaves the picker icon
     * unchanged.
     */
    internal fun setValuesToControllersAndDrawZone(){
        var zone : SafeZone? = null
        if(key == "safe_zone_1"){
            zone = TrackerInformationHandler.selectedTracker.safeZone1
                colorStringForCircle =  context?.let { preferences.getString(it,"safe_zone_1color" + TrackerInformationHandler.selectedTracker.id, BLUE_COLOR) }.toString()
        }else {
            zone = TrackerInformationHandler.selectedTracker.safeZone2
                colorStringForCircle =  context?.let { preferences.getString(it,"safe_zone_2color" + TrackerInformationHandler.selectedTracker.id, RED_COLOR) }.toString()
        }

        if(colorStringForCircle == RED_COLOR){
            requireView().findViewById<ImageButton>(R.id.ibPickColorForZone).setBackgroundResource(R.drawable.red_circle)
        }else if(colorStringForCircle == BLUE_COLOR){
            requireView().findViewById<ImageButton>(R.id.ibPickColorForZone).setBackgroundResource(R.drawable.blue_circle)
        }else if(colorStringForCircle == PINK_COLOR){
            requireView().findViewById<ImageButton>(R.id.ibPickColorForZone).setBackgroundResource(R.drawable.pink_circle)
        }
        else if(colorStringForCircle == GREEN_COLOR){
            requireView().findViewById<ImageButton>(R.id.ibPickColorForZone).setBackgroundResource(R.drawable.green_circle)
        }

        // A stored zone fills the controls inside posted runnables. Inside the seek-bar runnable,
        // progress is set first, which makes the seek-bar listener write a curve-rounded radius
        // that the stored one then replaces.
        zone?.let {savedZone ->
            requireView().findViewById<Switch>(R.id.switchActivateSafeZone).post {
                // Only active == 1 checks the switch; any other value leaves it unchecked.
                requireView().findViewById<Switch>(R.id.switchActivateSafeZone).isChecked = (savedZone.active == 1)
            }
            requireView().findViewById<SeekBar>(R.id.seekBarRadius).post {
                requireView().findViewById<SeekBar>(R.id.seekBarRadius).progress = kilometersToProgress(savedZone.radiusDouble)
                val name = savedZone.name
                requireView().findViewById<EditText>(R.id.etNameOfSafeZone).post {
                    requireView().findViewById<EditText>(R.id.etNameOfSafeZone).setText(name)
                }
                // Replaces the rounded radius the listener just derived from the progress, so the
                // exact stored size is shown, drawn and later compared. For example, 0.15 km
                // becomes 150 m.
                radius = savedZone.radiusDouble * 1000
                latLng = savedZone.latlng
                requireView().findViewById<TextView>(R.id.tvRadiusText).text = radius.toInt().toString() + "m"
                // The zoom call runs first as an argument: it starts the zoom animation and
                // returns the level that moveCamera then uses with the stored centre.
                myGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomMapCameraWithSaveZoneRadius(radius)))
                drawCircleOnMap(radius, latLng, colorStringForCircle)
                setAllSoundModesToFalse()
                // soundMode takes the stored profile even outside 1..4, and in that case no
                // profile button stays selected.
                soundMode = savedZone.profile

                when (savedZone.profile) {
                    1 -> requireView().findViewById<ImageButton>(R.id.ibSoundAndVibrate).isSelected = true
                    2 -> requireView().findViewById<ImageButton>(R.id.ibSoundOnly).isSelected = true
                    3 -> requireView().findViewById<ImageButton>(R.id.ibVibrateOnly).isSelected = true
                    4 -> requireView().findViewById<ImageButton>(R.id.ibMute).isSelected = true
                }
            }
        } ?: run {
            // With no stored zone the slot starts from a default name, the tracker's current
            // position as centre, profile 1 and defaultRadius.
            if(key == "safe_zone_1"){
                requireView().findViewById<EditText>(R.id.etNameOfSafeZone).setText(R.string.safe_zone1)
            }else {
                requireView().findViewById<EditText>(R.id.etNameOfSafeZone).setText(R.string.safe_zone2)
            }
            latLng = TrackerInformationHandler.selectedTracker.latlng
            // The zoom is picked from radius as it stands before the reset to defaultRadius below.
            myGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomMapCameraWithSaveZoneRadius(radius)))
            requireView().findViewById<ImageButton>(R.id.ibSoundAndVibrate).isSelected = true
            soundMode = 1
            // With the normal limits, 0.15 km maps to progress 27. The listener then derives about
            // 147 m from it, which the next step replaces.
            requireView().findViewById<SeekBar>(R.id.seekBarRadius).progress = kilometersToProgress(defaultRadius / 1000)
            // As above, the default radius wins over the curve-rounded one the listener set.
            radius = defaultRadius
            requireView().findViewById<TextView>(R.id.tvRadiusText).text = radius.toInt().toString() + "m"
            drawCircleOnMap(defaultRadius, latLng, colorStringForCircle)
        }
    }

    /**
     * Clears everything on the map first, so only one circle is shown at a time. The stroke width
     * is zero, so only the fill is drawn. Color.parseColor throws IllegalArgumentException for a
     * string it cannot read.
     */
    internal fun drawCircleOnMap(radius: Double, latLngForCircle: LatLng, color: String) {
        myGoogleMap?.clear()
        myGoogleMap?.addCircle(CircleOptions()
                .center(latLngForCircle)
                .radius(radius)
                .strokeWidth(0f)
                .fillColor(Color.parseColor(color)))
    }


    /**
     * Compares the working state with the stored zone of the current slot: name, profile, active
     * flag, radius in km and the exact centre coordinates. Any pan of the map changes latLng and
     * therefore counts as a change.
     */
    private fun checkIfThereAreAnyChanges(needClosing: Boolean) {
        var active = if (requireView().findViewById<Switch>(R.id.switchActivateSafeZone).isChecked) 1 else 0
        val name = requireView().findViewById<EditText>(R.id.etNameOfSafeZone).text.toString()
        // The comparison uses km, the same unit the zone stores. The zone's km go to m and back
        // below, as the field's did, so an untouched radius compares equal.
        val radius = radius / 1000
        val profile = soundMode
        var zone: SafeZone? = null
        if (key == "safe_zone_1") {
            zone = TrackerInformationHandler.selectedTracker.safeZone1
        } else {
            zone = TrackerInformationHandler.selectedTracker.safeZone2
        }
        // A missing zone never matches, because the non-null name is never equal to null, so it
        // always leads to the dialog. Passing this first check is also what makes zone!! non-null.
        if (zone?.name == name &&
                zone!!.profile == profile &&
                zone.active == active &&
                zone.radiusDouble * 1000 / 1000 == radius &&
                zone.latlng.latitude == latLng.latitude &&
                zone.latlng.longitude == latLng.longitude) {
            if (needClosing) closeFragment()
        } else {
            createDialog(needClosing)
        }
    }

    /**
     * "Save" runs addSafeZone, which closes the screen only after the server accepts the zone.
     * "Don't save" closes at once when needClosing is true. With no context, no dialog is built
     * and nothing happens.
     */
    private fun createDialog(needClosing: Boolean) {
        val builder = context?.let {
            AlertDialog.Builder(it, R.style.AlertDialogCustom)
        }
        builder?.setMessage(R.string.do_you_want_save_made)
                ?.setPositiveButton(R.string.save_changes,
                        DialogInterface.OnClickListener { _, _ ->
                            addSafeZone(needClosing)
                        }) ?.setNegativeButton(R.string.dont_save,
                        DialogInterface.OnClickListener { _, _ ->
                            if (needClosing) closeFragment()
                        })
        builder?.show()

    }

    // Inverse of the cubic progress-to-meters scale used by the radius seek bar
    internal fun kilometersToProgress(kilometers: Double):Int{
        // The result is truncated toward zero. With limits 50..5001, 1 km gives (950/5001 ×
        // 100)^(1/3) ≈ 2.668, times 21.618 ≈ 57.7, so progress 57. A radius below minRadius makes
        // the base negative, pow then returns NaN and toInt turns it into 0.
        val meters = kilometers*1000
        return ((100.0 / maxRadius * (meters - minRadius)).pow(0.3333333333333333) * 21.618).toInt()
    }


    private fun metersToProgress(meters: Double): Int {
        return (meters / 50).toInt()
    }

    /**
     * Removes this fragment, then asks the fragment tagged "mainMap" to refresh its marker. The !!
     * and the cast require that fragment to exist and the host activity to be a HomeActivity.
     */
    private fun closeFragment() {
        activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
        (activity as HomeActivity).fragmentManager.
        findFragmentByTag("mainMap")!!
                .let { (it as MainMapFragment).updateMarkerOnMap() }
    }

    /**
     * Builds the request body from the controls and fields, with the radius in km: 669 m goes out
     * as 0.669. JSONObject.put throws JSONException for a NaN or infinite number; the catch then
     * leaves the keys put before it in the body.
     */
    private fun addSafeZone(needClosing: Boolean) {
        val active = if (requireView().findViewById<Switch>(R.id.switchActivateSafeZone).isChecked) 1 else 0
        val name = requireView().findViewById<EditText>(R.id.etNameOfSafeZone).text.toString()
        val radius = radius / 1000
        val id = TrackerInformationHandler.selectedTracker.id
        val jsonObject = JSONObject()
        try {
            jsonObject.put("name", name)
            jsonObject.put("lat", latLng.latitude)
            jsonObject.put("lon", latLng.longitude)
            jsonObject.put("radius", radius)
            jsonObject.put("active", active)
            jsonObject.put("profile", soundMode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val bodyParams = jsonObject.toString()
        val retrofitService = RetrofitInstance.retrofitInstance.create(ApiInterface::class.java)
        // key is sent as the slot argument, so only the zone being edited is written.
        retrofitService.addSafeZone(Token.authorization, id, key, bodyParams).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // A reply that arrives after the fragment is detached is dropped, since the code
                // below needs its context and resources.
                if (!isAdded) return
                // Success needs both HTTP 200 and an "isok" field that is true. A missing body or
                // field counts as failure. key and colorStringForCircle are read when the reply
                // arrives, so they reflect the tab and colour at that moment.
                val isOk = response.body()?.get("isok")?.asBoolean
                if (response.code() == 200 && isOk == true) {
                    // The colour is stored under the same per-tracker key that the loader reads,
                    // and only after the server has accepted the zone.
                    if (key == "safe_zone_1") {
                        activity?.applicationContext?.let{
                            preferences.putString(it,"safe_zone_1color" + TrackerInformationHandler.selectedTracker.id, colorStringForCircle)
                        }
                    }
                    else {
                        activity?.applicationContext?.let{
                            preferences.putString(it,"safe_zone_2color" + TrackerInformationHandler.selectedTracker.id, colorStringForCircle)
                        }
                    }
                    if (needClosing) closeFragment()
                    Toast.makeText(context, R.string.save_zone_saved, Toast.LENGTH_SHORT).show()
                } else {
                    activity?.applicationContext?.let{
                        Utils.handleErrorOnRequest(it, response, resources)
                    }

                }
            }

            // On a network failure the user only sees a toast: nothing is stored and the screen
            // stays open.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                if (!isAdded) return
                Toast.makeText(context, R.string.problem_sending_command, Toast.LENGTH_SHORT).show()
            }
        })

    }
}
