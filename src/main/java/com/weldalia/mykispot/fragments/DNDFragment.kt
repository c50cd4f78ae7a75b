/*
 * Shows a screen where the user sets a do-not-disturb period for the currently selected tracker
 * and sends it to the server. The screen has two 24-hour time pickers, a switch and a save button.
 * onCreateView inflates the layout, then onViewCreated restores the pickers from preferences,
 * wires the buttons and sets the switch from the tracker's current DND state. Saving builds an
 * "HH:MM-HH:MM" period, or the deactivation value when the switch is off, and enqueues a Retrofit
 * call. On success it stores the picker values under the keys hourFrom, minutesFrom, hourTo and
 * minutesTo, which the restore step reads back, then closes the screen.
 */
package com.weldalia.mykispot.fragments

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TimePicker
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
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DNDFragment : Fragment() {

    // Period sent to the server when DND is switched off
    private val DEACTIVATE_TIME_VALUE : String = "00:00-00:00"
    private lateinit var preferences : MyPreferences

    init {
        // Created at construction, so it is ready before any view callback reads or writes the
        // saved times.
        preferences = MyPreferences()
    }

    companion object {
        const val DND_TAG = "dndTag"
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run here and not earlier, because every helper calls requireView(), which throws
        // before the view exists.
        setTimerPickersPositionFormatTime()
        setListeners()
        val switchActivate = requireView().findViewById<Switch>(R.id.switchActivateZoneInDND)
        // The switch shows the tracker's current state from TrackerInformationHandler, not
        // anything stored in preferences.
        switchActivate.isChecked = TrackerInformationHandler.selectedTracker.isDNDOn()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dnd, container, false)
    }

    private fun setListeners(){
        val backButton = requireView().findViewById<ImageButton>(R.id.backButtonInDND)
        backButton.setOnClickListener {
            closeFragment()
        }

        val saveButton = requireView().findViewById<Button>(R.id.buttonSaveInDND)
        saveButton.setOnClickListener{
            setDND()

        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Makes the bottom navigation bar visible again once this screen is destroyed.
        activity?.findViewById<BottomNavigationView>(R.id.bttm_nav)?.visibility = View.VISIBLE
    }

    private fun setTimerPickersPositionFormatTime(){
        this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).setIs24HourView(true)
        this.requireView().findViewById<TimePicker>(R.id.timePickerTo).setIs24HourView(true)
        // Converts 18 dp to pixels, for example 36 px at density 2.0. The first picker is shifted
        // right and the second left by that amount, pulling them toward each other. The !!
        // requires the fragment to be attached to a context.
        val padding = (18 * (context?.resources?.displayMetrics?.density)!!)
        this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).x = this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).x + padding
        this.requireView().findViewById<TimePicker>(R.id.timePickerTo).x = this.requireView().findViewById<TimePicker>(R.id.timePickerTo).x - padding

        // Values are stored as strings and default to "00" when a key is missing, so a first visit
        // shows 00:00. The results are null only when the context is null.
        val savedHourFrom = context?.let { preferences.getString(it, "hourFrom","00") }
        val savedMinutesFrom = context?.let { preferences.getString(it, "minutesFrom","00") }
        val savedHourTo = context?.let { preferences.getString(it, "hourTo","00") }
        val savedMinutesTo = context?.let { preferences.getString(it, "minutesTo","00") }

        if(savedHourFrom != null && savedMinutesFrom != null && savedHourTo != null && savedMinutesTo != null){
            // From API 23, hour and minute are used. Older releases only offer currentHour and
            // currentMinute, so every picker read and write is split this way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).hour = savedHourFrom.toInt()
                this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).minute = savedMinutesFrom.toInt()
                this.requireView().findViewById<TimePicker>(R.id.timePickerTo).hour = savedHourTo.toInt()
                this.requireView().findViewById<TimePicker>(R.id.timePickerTo).minute = savedMinutesTo.toInt()
            } else {
                this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).currentHour = savedHourFrom.toInt()
                this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).currentMinute = savedMinutesFrom.toInt()
                this.requireView().findViewById<TimePicker>(R.id.timePickerTo).currentHour = savedHourTo.toInt()
                this.requireView().findViewById<TimePicker>(R.id.timePickerTo).currentMinute = savedMinutesTo.toInt()
            }
        } else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).hour = 0
                this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).minute = 0
                this.requireView().findViewById<TimePicker>(R.id.timePickerTo).hour = 0
                this.requireView().findViewById<TimePicker>(R.id.timePickerTo).minute = 0
            } else {
                this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).currentHour = 0
                this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).currentMinute = 0
                this.requireView().findViewById<TimePicker>(R.id.timePickerTo).currentHour = 0
                this.requireView().findViewById<TimePicker>(R.id.timePickerTo).currentMinute = 0
            }
        }
    }

    /**
     * Reads both pickers and left-pads any single-digit part with a zero. For example, 7:05 to
     * 22:30 reads as "7", "5", "22", "30" and becomes "07:05-22:30". Picker values stay within
     * 0-23 and 0-59, so each part ends up exactly two characters long.
     */
    private fun bakePeriod(): String{
        var hourFrom = ""
        var minutesFrom = ""
        var hourTo = ""
        var minutesTo = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hourFrom = this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).hour.toString()
            minutesFrom = this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).minute.toString()
            hourTo = this.requireView().findViewById<TimePicker>(R.id.timePickerTo).hour.toString()
            minutesTo = this.requireView().findViewById<TimePicker>(R.id.timePickerTo).minute.toString()
        } else {
            hourFrom = this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).currentHour.toString()
            minutesFrom = this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).currentMinute.toString()
            hourTo = this.requireView().findViewById<TimePicker>(R.id.timePickerTo).currentHour.toString()
            minutesTo = this.requireView().findViewById<TimePicker>(R.id.timePickerTo).currentMinute.toString()
        }

        if(hourFrom.length == 1){
            hourFrom = "0$hourFrom"
        }
        if(minutesFrom.length == 1){
            minutesFrom = "0$minutesFrom"
        }
        if(hourTo.length == 1){
            hourTo = "0$hourTo"
        }
        if(minutesTo.length == 1){
            minutesTo = "0$minutesTo"
        }

        Log.d("periodDND", "$hourFrom:$minutesFrom-$hourTo:$minutesTo")
        return "$hourFrom:$minutesFrom-$hourTo:$minutesTo"
    }

    private fun setDND() {
        val switchActivate = requireView().findViewById<Switch>(R.id.switchActivateZoneInDND)
        // When the switch is off, the picked times are ignored and the fixed deactivation period
        // is sent instead.
        val period: String = if (switchActivate.isChecked) {
            bakePeriod()
        } else {
            DEACTIVATE_TIME_VALUE
        }

        val trackerId =  TrackerInformationHandler.selectedTracker.id

        // Only the first period argument comes from this screen. The remaining three are always
        // sent as "00:00-00:00".
        val call =
            RetrofitInstance.retrofitInstance.create(ApiInterface::class.java)
                .setDND(Token.authorization, trackerId, period, "00:00-00:00","00:00-00:00","00:00-00:00")

        call.enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                // The response can arrive after the fragment has been removed. Without this guard,
                // the resources and requireView() calls below would throw.
                if (!isAdded) return

                val responseBody = response.body()

                // Body.
                val isOk = responseBody?.get("isok")?.asBoolean // isok response.
                val err = responseBody?.get("err")?.asString // error message.

                // Successfully.
                if (response.code() == 200 && isOk == true) {
                    // Persists the sent times so the next visit restores them.
                    saveTimePickerValues()
                    closeFragment()
                    // commit() only schedules the removal, so the fragment is still added here and
                    // resources can still be read.
                    Toast.makeText(this@DNDFragment.context, resources.getString(R.string.command_sent), Toast.LENGTH_SHORT).show()
                }
                // Failure.
                else { // error handle

                    // Passes the response to the shared error handler with the application
                    // context, which outlives this fragment.
                    activity?.applicationContext?.let {
                        Utils.handleErrorOnRequest(
                            it,
                            response,
                            resources
                        )
                    }
                }
            }

            // Called for transport failures such as no network, where no HTTP response exists.
            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                if (!isAdded) return
                Toast.makeText(this@DNDFragment.context, resources.getString(R.string.problem_sending_command), Toast.LENGTH_SHORT).show()
            }
        })
    }


    /**
     * Stores the raw values without padding, for example "7" rather than "07". This is fine
     * because the restore step parses them with toInt.
     */
    private fun saveTimePickerValues(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context?.let { preferences.putString(it, "hourFrom", this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).hour.toString()) }
            context?.let { preferences.putString(it, "minutesFrom", this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).minute.toString()) }
            context?.let { preferences.putString(it, "hourTo", this.requireView().findViewById<TimePicker>(R.id.timePickerTo).hour.toString()) }
            context?.let { preferences.putString(it, "minutesTo", this.requireView().findViewById<TimePicker>(R.id.timePickerTo).minute.toString()) }
        } else {
            context?.let { preferences.putString(it, "hourFrom", this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).currentHour.toString()) }
            context?.let { preferences.putString(it, "minutesFrom", this.requireView().findViewById<TimePicker>(R.id.timePickerFrom).currentMinute.toString()) }
            context?.let { preferences.putString(it, "hourTo", this.requireView().findViewById<TimePicker>(R.id.timePickerTo).currentHour.toString()) }
            context?.let { preferences.putString(it, "minutesTo", this.requireView().findViewById<TimePicker>(R.id.timePickerTo).currentMinute.toString()) }
        }
    }

    /**
     * The back button and a successful save both end here.
     */
    private fun closeFragment() {
        // keep the picked times in preferences while DND is off
        if(TrackerInformationHandler.selectedTracker.isDNDOn() == false){
            saveTimePickerValues()
        }

        val fragmentManager = activity?.supportFragmentManager
        // After removal, the map fragment tagged "mainMap" is looked up through HomeActivity and
        // told to refresh its markers. The casts require the host to be HomeActivity and that
        // fragment to be present.
        fragmentManager?.beginTransaction()?.remove(this)?.commit()

        ((activity as HomeActivity).fragmentManager.findFragmentByTag("mainMap") as MainMapFragment)
            .updateMarkerOnMap()
    }
}
