/*
 * Shows and edits the settings of the currently selected tracker: ring volume, call volume,
 * ringtone, sound profile, permanent light and whether a call-settings panel is visible.
 * onCreateView inflates the layout. onViewCreated then adjusts the layout for the tracker's mode,
 * fills the controls from TrackerInformationHandler.selectedTracker through setRightView, and only
 * then attaches listeners in setListeners. Each user change becomes a Retrofit request carrying
 * Token.authorization and the selected tracker's id, and a request succeeds only on HTTP 200 with
 * a body field "isok" equal to true. Callbacks check isAdded before touching views, because a
 * reply can arrive after the fragment has been removed.
 */
package com.weldalia.mykispot.fragments

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Switch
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
import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Assumes its host activity is HomeActivity; every `activity as HomeActivity` cast throws
 * ClassCastException otherwise.
 */
class PersonalizeFragment : Fragment() {
    companion object {
        const val PERSONALIZE_TAG = "personalize"

        /**
         * Sets the call volume of the selected tracker and reports the outcome through ship. A
         * non-success HTTP reply is passed to Utils.handleErrorOnRequest before ship(false), and a
         * transport failure shows a toast before ship(false), so the caller gets exactly one ship
         * call per request.
         */
        fun setCallVolume(context: Context, resources: Resources, volumeLevel: String, ship:(Boolean) -> Unit) {
            // Read when the method runs, so the request targets whichever tracker is selected at
            // that moment, not when the screen opened.
            val trackerId = TrackerInformationHandler.selectedTracker.id

            val apiInterface = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)
            val call = apiInterface.setCallVolume(Token.authorization, trackerId, volumeLevel)

            call.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    // A null body, a missing "isok" key or a false value all fail the `== true`
                    // test below, so they count as errors even with status 200.
                    val isok = response.body()?.get("isok")?.asBoolean
                    if (response.code() == 200 && isok == true) {
                        ship(true)
                    } else {
                        Utils.handleErrorOnRequest(context, response, resources)
                        ship(false)
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    Toast.makeText(context, R.string.problem_setting_volume, Toast.LENGTH_SHORT).show()

                    ship(false)
                }
            })
        }

        /**
         * Same contract as setCallVolume but uses the setVolume endpoint, which this screen drives
         * from the ring-volume seek bar. Here ship(false) runs before the failure toast.
         */
        fun setVolume(context: Context, resources: Resources, volumeLevel: String, ship: (Boolean) -> Unit) {
            val trackerId = TrackerInformationHandler.selectedTracker.id

            val apiInterface = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)
            val call = apiInterface.setVolume(Token.authorization, trackerId, volumeLevel)

            call.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    val isok = response.body()?.get("isok")?.asBoolean
                    if (response.code() == 200 && isok == true) {
                        ship(true)
                    } else {
                        Utils.handleErrorOnRequest(context, response, resources)
                        ship(false)
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    ship(false)
                    Toast.makeText(context, R.string.problem_setting_volume, Toast.LENGTH_SHORT).show()
                }
            })
        }

        /**
         * Sends a sound-profile code for the selected tracker. The codes match setRightView: "1"
         * sound and vibrate, "2" sound only, "3" vibrate only, "4" mute. On success it calls
         * ship(true) and then shows a confirmation toast. Errors follow the same path as the
         * volume helpers.
         */
        fun changeSoundProfile(context: Context, resources: Resources, profile: String, ship: (Boolean)->Unit) {
            val trackerId = TrackerInformationHandler.selectedTracker.id

            val apiInterface = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)
            val call = apiInterface.changeSoundProfile(Token.authorization, trackerId, profile)

            call.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    val isok = response.body()?.get("isok")?.asBoolean
                    if (response.code() == 200 && isok == true) {
                        ship(true)
                        Toast.makeText(context, R.string.sound_mode_set, Toast.LENGTH_SHORT).show()
                    } else {
                        Utils.handleErrorOnRequest(context, response, resources)
                        ship(false)
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    ship(false)
                    Toast.makeText(context, R.string.problem_sending_command, Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    /**
     * The call order matters: the call-panel switch and the controls in setRightView get their
     * values before setListeners runs, so filling them in does not fire the listeners. Otherwise
     * the screen would save the preference, notify HomeActivity or send an LED command just from
     * being opened.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Outside "sos" mode the alarms entry is hidden and the call-panel toggle is shown. In
        // "sos" mode the toggle row is hidden and the call panel keeps its layout visibility.
        if (TrackerInformationHandler.selectedTracker.mode != "sos") {
            requireView().findViewById<LinearLayout>(R.id.llAlarmsInPersonalize).visibility = View.GONE

            context?.let { context ->
                val myPreferences = MyPreferences()

                // The stored flag defaults to true, so the call panel is visible until the user
                // turns it off.
                val isPanelVisible =  myPreferences.getBoolean(context, "areTheyVisible", true)
                setCallPanelVisibility(isPanelVisible)
                requireView().findViewById<Switch>(R.id.switchShowPanelForCallSettings).isChecked = isPanelVisible
            }
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rlControlForCallPanel).visibility = View.GONE
        }

        setRightView()
        setListeners()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_personalize, container, false)
    }

    /**
     * Keeps all three ringtone choices inactive while a setRingtone request is in flight. They are
     * re-enabled only by setRingtone's callbacks.
     */
    private fun disableRadioButtons() {
        requireView().findViewById<RadioButton>(R.id.radioButtonClassic).isEnabled = false
        requireView().findViewById<RadioButton>(R.id.radioButtonPlaytime).isEnabled = false
        requireView().findViewById<RadioButton>(R.id.radioButtonTwinkle).isEnabled = false
    }

    private fun enableRadioButtons() {
        requireView().findViewById<RadioButton>(R.id.radioButtonClassic)?.isEnabled = true
        requireView().findViewById<RadioButton>(R.id.radioButtonPlaytime)?.isEnabled = true
        requireView().findViewById<RadioButton>(R.id.radioButtonTwinkle)?.isEnabled = true
    }

    /**
     * GONE rather than INVISIBLE, so a hidden panel also gives up its layout space.
     */
    private fun setCallPanelVisibility(isItVisible: Boolean) {
        if (isItVisible) {
            requireView().findViewById<RelativeLayout>(R.id.rlCallSettingsPanel).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rlCallSettingsPanel).visibility = View.GONE
        }
    }

    private fun setListeners() {
        // Saves the choice under "areTheyVisible", tells HomeActivity the new state, then shows or
        // hides the panel. The next onViewCreated reads the same key back.
        requireView().findViewById<Switch>(R.id.switchShowPanelForCallSettings).setOnCheckedChangeListener { _, isItVisible ->
            // MARK: Save to the shared prefs whether the call panel should be visible.
            context?.let { context ->
                val myPreferences = MyPreferences()

                myPreferences.putBoolean(context, "areTheyVisible", isItVisible)
            }

            (activity as HomeActivity).setStateOfCallSettings(isItVisible)

            setCallPanelVisibility(isItVisible)
        }

        // This fragment removes itself first. AlarmsListFragment is then added through the
        // activity's fragmentManager, and pending transactions run straight away so it appears
        // at once.
        requireView().findViewById<LinearLayout>(R.id.llAlarmsInPersonalize).setOnClickListener {
            closeThisFragment()
            (activity as HomeActivity).fragmentManager.beginTransaction().add(R.id.homeCL, AlarmsListFragment(),"alarmListTag").commit()
            (activity as HomeActivity).fragmentManager.executePendingTransactions()
        }

        // The three ringtone buttons are kept mutually exclusive by hand: each click unchecks the
        // other two, checks itself, sends its code and locks all three until a reply arrives.
        // Codes are "0" classic, "1" playtime, "2" twinkle, the same values setRightView maps
        // back.
        requireView().findViewById<RadioButton>(R.id.radioButtonClassic).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.radioButtonPlaytime).isChecked = false
            requireView().findViewById<RadioButton>(R.id.radioButtonTwinkle).isChecked = false

            requireView().findViewById<RadioButton>(R.id.radioButtonClassic).isChecked = true

            setRingtone("0")

            disableRadioButtons()
        }

        requireView().findViewById<RadioButton>(R.id.radioButtonPlaytime).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.radioButtonTwinkle).isChecked = false
            requireView().findViewById<RadioButton>(R.id.radioButtonClassic).isChecked = false

            requireView().findViewById<RadioButton>(R.id.radioButtonPlaytime).isChecked = true

            setRingtone("1")

            disableRadioButtons()
        }

        requireView().findViewById<RadioButton>(R.id.radioButtonTwinkle).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.radioButtonClassic).isChecked = false
            requireView().findViewById<RadioButton>(R.id.radioButtonPlaytime).isChecked = false

            requireView().findViewById<RadioButton>(R.id.radioButtonTwinkle).isChecked = true

            setRingtone("2")

            disableRadioButtons()
        }

        // Leaves the screen the same way the alarms entry does, through closeThisFragment.
        requireView().findViewById<ImageButton>(R.id.backButtonInPersonalize).setOnClickListener {
            closeThisFragment()
        }

        // The loading indicator appears before the request and is hidden on any reply. The
        // selection changes only on success: all four profile buttons are cleared and this one is
        // selected, so at most one stays selected. On failure the previous selection remains.
        requireView().findViewById<ImageButton>(R.id.ibSoundAndVibrateInPersonalize).setOnClickListener {
            requireView().findViewById<View>(R.id.loadingIndicatorInPersonalize).visibility = View.VISIBLE

            context?.let { ctx ->
                changeSoundProfile(ctx, resources,"1") { isOK ->
                    if (!isAdded) return@changeSoundProfile
                    if (isOK) {
                        deselectAllSoundProfileButtons()
                        requireView().findViewById<ImageButton>(R.id.ibSoundAndVibrateInPersonalize).isSelected = true
                    }

                    requireView().findViewById<View>(R.id.loadingIndicatorInPersonalize).visibility = View.INVISIBLE
                }
            }
        }

        // Unlike the other profile buttons, this one shows the indicator only when a context is
        // available.
        requireView().findViewById<ImageButton>(R.id.ibSoundOnlyInPersonalize).setOnClickListener {
            context?.let {  context ->
                requireView().findViewById<View>(R.id.loadingIndicatorInPersonalize).visibility = View.VISIBLE

                changeSoundProfile(context, resources,"2") { isOK ->
                    if (!isAdded) return@changeSoundProfile
                    if (isOK) {
                        deselectAllSoundProfileButtons()
                        requireView().findViewById<ImageButton>(R.id.ibSoundOnlyInPersonalize).isSelected = true
                    }

                    requireView().findViewById<View>(R.id.loadingIndicatorInPersonalize).visibility = View.INVISIBLE
                }
            }
        }

        // Vibrate-only profile, code "3"; same flow as the other profile buttons.
        requireView().findViewById<ImageButton>(R.id.ibVibrateOnlyInPersonalize).setOnClickListener {
            requireView().findViewById<View>(R.id.loadingIndicatorInPersonalize).visibility = View.VISIBLE

            context?.let { context ->
                changeSoundProfile(context, resources,"3") { isOK ->
                    if (!isAdded) return@changeSoundProfile
                    if (isOK) {
                        deselectAllSoundProfileButtons()
                        requireView().findViewById<ImageButton>(R.id.ibVibrateOnlyInPersonalize).isSelected = true
                    }

                    requireView().findViewById<View>(R.id.loadingIndicatorInPersonalize).visibility = View.INVISIBLE
                }
            }
        }

        // Mute profile, code "4"; same flow as the other profile buttons.
        requireView().findViewById<ImageButton>(R.id.ibMuteInPersonalize).setOnClickListener {
            requireView().findViewById<View>(R.id.loadingIndicatorInPersonalize).visibility = View.VISIBLE

            context?.let { context ->
                changeSoundProfile(context, resources,"4") { isOK ->
                    if (!isAdded) return@changeSoundProfile
                    if (isOK) {
                        deselectAllSoundProfileButtons()
                        requireView().findViewById<ImageButton>(R.id.ibMuteInPersonalize).isSelected = true
                    }

                    requireView().findViewById<View>(R.id.loadingIndicatorInPersonalize).visibility = View.INVISIBLE
                }
            }
        }

        // Sends an LED command at once on each toggle: TURN_LED_DEFAULT when switched on,
        // TURN_LED_OFF when switched off.
        requireView().findViewById<Switch>(R.id.switchLightPermanentlyInPersonalize).setOnCheckedChangeListener { _, isLightOn ->
            if (isLightOn) {
                (activity as HomeActivity).turnOnLed(HomeActivity.TURN_LED_DEFAULT, false)
            } else {
                (activity as HomeActivity).turnOnLed(HomeActivity.TURN_LED_OFF, false)
            }
        }

        // Only onStopTrackingTouch sends anything, so a drag produces one request with the final
        // position instead of one per progress step.
        requireView().findViewById<SeekBar>(R.id.seekBarVolumeInPersonalize).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                context?.let { context ->
                    requireView().findViewById<View>(R.id.loadingIndicatorInPersonalize).visibility = View.VISIBLE

                    // The seek bar is zero-based and the device level starts at 1: progress 0
                    // sends "1", and progress 4 sends "5". setRightView subtracts the same 1 when
                    // filling the bar.
                    val volumeLevel = (requireView().findViewById<SeekBar>(R.id.seekBarVolumeInPersonalize).progress + 1).toString()
                    // The indicator is hidden whether or not the request succeeded. A failure
                    // leaves the bar at the user's position, and errors are shown inside
                    // setVolume.
                    setVolume(context, resources, volumeLevel) {
                        if (!isAdded) return@setVolume
                        requireView().findViewById<View>(R.id.loadingIndicatorInPersonalize).visibility = View.INVISIBLE
                    }
                }

            }
        })

        requireView().findViewById<SeekBar>(R.id.seekBarCallVolumeInPersonalize).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // Same flow as the ring-volume bar, but with the call-volume seek bar and
            // setCallVolume.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                context?.let { context ->
                    requireView().findViewById<View>(R.id.loadingIndicatorInPersonalize).visibility = View.VISIBLE

                    val volumeLevel = (requireView().findViewById<SeekBar>(R.id.seekBarCallVolumeInPersonalize).progress + 1).toString()
                    setCallVolume(context, resources, volumeLevel) {
                        if (!isAdded) return@setCallVolume
                        requireView().findViewById<View>(R.id.loadingIndicatorInPersonalize).visibility = View.INVISIBLE
                    }
                }

            }
        })
    }

    /**
     * Clears the selected state of all four sound-profile buttons, so callers can then select
     * exactly one.
     */
    private fun deselectAllSoundProfileButtons() {
        requireView().findViewById<ImageButton>(R.id.ibSoundOnlyInPersonalize).isSelected = false
        requireView().findViewById<ImageButton>(R.id.ibVibrateOnlyInPersonalize).isSelected = false
        requireView().findViewById<ImageButton>(R.id.ibSoundAndVibrateInPersonalize).isSelected = false
        requireView().findViewById<ImageButton>(R.id.ibMuteInPersonalize).isSelected = false
    }

    /**
     * Fills the controls from the selected tracker. For example, volumeRing "3" puts the bar at
     * progress 2. The light switch is on for any lightStatus other than "0". An unrecognised
     * ringtone leaves the radio buttons as the layout set them. An unrecognised sound profile
     * leaves all four profile buttons cleared because of the deselect call first.
     */
    private fun setRightView() {
        deselectAllSoundProfileButtons()

        val currentTracker = TrackerInformationHandler.selectedTracker

        requireView().findViewById<SeekBar>(R.id.seekBarVolumeInPersonalize).progress = currentTracker.volumeRing.toInt() - 1
        requireView().findViewById<SeekBar>(R.id.seekBarCallVolumeInPersonalize).progress = currentTracker.volumeCall.toInt() - 1

        requireView().findViewById<Switch>(R.id.switchLightPermanentlyInPersonalize).isChecked = currentTracker.lightStatus != "0"

        when (currentTracker.ringtone) {
            "0" -> requireView().findViewById<RadioButton>(R.id.radioButtonClassic).isChecked = true
            "1" -> requireView().findViewById<RadioButton>(R.id.radioButtonPlaytime).isChecked = true
            "2" -> requireView().findViewById<RadioButton>(R.id.radioButtonTwinkle).isChecked = true
        }

        when (currentTracker.soundProfile) {
            "1" -> requireView().findViewById<ImageButton>(R.id.ibSoundAndVibrateInPersonalize).isSelected = true
            "2" -> requireView().findViewById<ImageButton>(R.id.ibSoundOnlyInPersonalize).isSelected = true
            "3" -> requireView().findViewById<ImageButton>(R.id.ibVibrateOnlyInPersonalize).isSelected = true
            "4" -> requireView().findViewById<ImageButton>(R.id.ibMuteInPersonalize).isSelected = true
        }
    }

    /**
     * Asks HomeActivity to reload tracker information whenever this fragment is destroyed, after
     * the changes made here.
     */
    override fun onDestroy() {
        super.onDestroy()
        (activity as HomeActivity).loadTrackersInformation()
    }

    /**
     * Requires a fragment tagged "trackerSettingsFullScreen" in the activity's support fragment
     * manager. This fragment must live in that fragment's childFragmentManager; if the tag is not
     * found, the `!!` throws NullPointerException.
     */
    private fun closeThisFragment() {
        (activity?.supportFragmentManager?.findFragmentByTag("trackerSettingsFullScreen"))!!
            .childFragmentManager.beginTransaction()
            .remove(this)
            .commit()
    }

    /**
     * Shows the loading indicator and sends the ringtone code. On any reply, success or failure,
     * it re-enables the radio buttons and hides the indicator. The checked radio button is not
     * reverted on failure.
     */
    private fun setRingtone(ringtone: String) {
        requireView().findViewById<View>(R.id.loadingIndicatorInPersonalize).visibility = View.VISIBLE

        val trackerId = TrackerInformationHandler.selectedTracker.id

        val apiInterface = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)
        val call = apiInterface.setRingtone(Token.authorization, trackerId, ringtone)

        call.enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                // Skips all view work once the fragment is detached, since requireView would throw
                // then.
                if (!isAdded) return
                val isok = response.body()?.get("isok")?.asBoolean
                if (response.code() != 200 || isok != true) {
                    // Non-success replies are reported through the activity's application context,
                    // and nothing is reported when the activity is already null.
                    activity?.applicationContext?.let {
                        Utils.handleErrorOnRequest(it, response, resources)
                    }
                }

                enableRadioButtons()

                requireView().findViewById<View>(R.id.loadingIndicatorInPersonalize).visibility = View.INVISIBLE
            }

            // A transport failure shows a toast and then unlocks the controls, like a reply does.
            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                if (!isAdded) return
                Toast.makeText(context, R.string.problem_sending_command, Toast.LENGTH_SHORT).show()
                enableRadioButtons()

                requireView().findViewById<View>(R.id.loadingIndicatorInPersonalize).visibility = View.INVISIBLE
            }
        })
    }
}
