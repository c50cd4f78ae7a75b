/*
 * Runs the home screen. Four tab fragments share one container and are switched by hiding and
 * showing them, and a bottom sheet holds quick controls for the selected tracker. On create the
 * activity registers itself with TrackerInformationHandler and requests the tracker list through
 * LoadTrackersInformationCallback. From then on, updateWholeAppWithNewSelectedTrackerInfo
 * refreshes the spinner, the sheet controls and each tab from
 * TrackerInformationHandler.selectedTracker. Picking a spinner entry saves the tracker id and
 * reloads, so the same refresh runs again. Commands such as the LED and find-tracker go out as
 * Retrofit calls and report back with toasts. Leaving the screen arms a timer that closes the task
 * after five minutes unless onResume cancels it first.
 */
package com.weldalia.mykispot.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.MyContextWrapper
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.NotificationsHandler
import com.weldalia.mykispot.ProfileImageHandler
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.Utils
import com.weldalia.mykispot.fragments.AlarmsListFragment
import com.weldalia.mykispot.fragments.DNDFragment
import com.weldalia.mykispot.fragments.EventsFragment
import com.weldalia.mykispot.fragments.HistoryMapFragment
import com.weldalia.mykispot.fragments.MainMapFragment
import com.weldalia.mykispot.fragments.SafeZonesFragment
import com.weldalia.mykispot.fragments.SettingsFragment
import com.weldalia.mykispot.fragments.TrackerSettingsFragment
import com.weldalia.mykispot.fragments.pet_fragments.BreedListOGFragment
import com.weldalia.mykispot.fragments.pet_fragments.PetCommandsFragment
import com.weldalia.mykispot.fragments.pet_fragments.PetProfileFragment
import com.weldalia.mykispot.fragments.pet_fragments.StatisticPetFragment
import com.weldalia.mykispot.fragments.popups.DialogAskForPhoneNumberToCallFragment
import com.weldalia.mykispot.fragments.popups.DialogBatterySaveModeFragment
import com.weldalia.mykispot.models.Event
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.JsonObject
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements two list listeners. The event one does nothing. The breed one writes the chosen breed
 * into an open pet profile fragment and stores it per tracker.
 */
class HomeActivity : AppCompatActivity(), EventsFragment.OnListFragmentInteractionListener,
    BreedListOGFragment.OnBreedListFragmentInteractionListener {
    /**
     * Stores the call-settings visibility, the selected tracker id, the tooltip flag and one breed
     * per tracker id.
     */
    val preferences = MyPreferences()
    /**
     * Captured while the activity is built. It is the same manager that the code also reaches as
     * supportFragmentManager, so both names act on one set of fragments.
     */
    val fragmentManager = supportFragmentManager
    /**
     * Held only around issuing the tracker-information request in loadTrackersInformation.
     */
    private val lock = ReentrantLock()
    /**
     * These values only tag which tab is visible. updateSpinner and selectNewTracker compare
     * indexOfVisibleChildOfBottomNavigation against MAIN_MAP_INDEX to decide on the "show all
     * devices" entry and the sheet.
     */
    private var MAIN_MAP_INDEX = 0
    private val HISTORY_MAP_INDEX = 1
    private val EVENTS_INDEX = 2
    private val SETTINGS_INDEX = 3
    private var indexOfVisibleChildOfBottomNavigation: Int = MAIN_MAP_INDEX
    /**
     * The four tabs are made once per activity instance and added to main_container by
     * setUpNavigation. After that they are only hidden or shown, never replaced.
     */
    val mainMapFragment = MainMapFragment()
    val historyMapFragment = HistoryMapFragment()
    val eventsFragment = EventsFragment()
    val settingsFragment = SettingsFragment()

    companion object {
        // LED status codes sent by turnOnLed and compared with selectedTracker.lightStatus. Only
        // "2" counts as on in the light controls.
        val TURN_LED_ON = "2"
        val TURN_LED_DEFAULT = "1"
        val TURN_LED_OFF = "0"
    }

    private val textColor = Color.parseColor("#FF000000")
    /**
     * Assigned in setupStandardBottomSheet. The trackerMode setter writes halfExpandedRatio
     * through it, so no mode may be set before onCreate has run that setup.
     */
    internal lateinit var standardBottomSheetBehavior: BottomSheetBehavior<View>
    /**
     * Fraction of the parent height used by the half-expanded sheet. Pet mode, which also shows
     * the pet button row, uses the larger 0.29.
     */
    private val ratioHalfExpandedNormal = 0.22f
    private val ratioHalfExpandedPet = 0.29f
    /**
     * The initial "sos" only fills the backing field and does not run the setter. Each assignment
     * changes the visibility of the sheet and quick-settings controls and the half-expanded ratio
     * for that mode.
     */
    var trackerMode = "sos"
        set(value) {
            // "pet" and "asset" restore the call controls from the saved "areTheyVisible" flag,
            // which defaults to true. "sos" turns the calls on through enableCalls and leaves that
            // flag unchanged.
            when (value) {
                "pet" -> {
                    this.findViewById<View>(R.id.bottomSheetContent)
                        .findViewById<RelativeLayout>(R.id.llCallsEnableForAsset).visibility = View.VISIBLE
                    setStateOfCallSettings(preferences.getBoolean(this, "areTheyVisible", true))
                    this.findViewById<View>(R.id.bottomSheetContent)
                        .findViewById<LinearLayout>(R.id.buttonsHolderPet).visibility = View.VISIBLE
                    this.findViewById<View>(R.id.bottomSheetContent)
                        .findViewById<ImageButton>(R.id.ibDNDButton).visibility = View.VISIBLE
                    this.findViewById<View>(R.id.bottomSheetContent)
                        .findViewById<ImageButton>(R.id.ibFindAssetButton).visibility = View.GONE
                    this.standardBottomSheetBehavior.halfExpandedRatio = ratioHalfExpandedPet
                    findViewById<LinearLayout>(R.id.llAlarmInQuickSettings).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rlBatterySaveInQuickSettings).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.rlFlashLightForSOS).visibility = View.GONE
                }
                "asset" -> {
                    this.findViewById<View>(R.id.bottomSheetContent)
                        .findViewById<RelativeLayout>(R.id.llCallsEnableForAsset).visibility = View.VISIBLE
                    setStateOfCallSettings(preferences.getBoolean(this, "areTheyVisible", true))
                    this.findViewById<View>(R.id.bottomSheetContent)
                        .findViewById<LinearLayout>(R.id.buttonsHolderPet).visibility = View.GONE
                    this.findViewById<View>(R.id.bottomSheetContent)
                        .findViewById<ImageButton>(R.id.ibDNDButton).visibility = View.GONE
                    this.findViewById<View>(R.id.bottomSheetContent)
                        .findViewById<ImageButton>(R.id.ibFindAssetButton).visibility = View.VISIBLE
                    this.standardBottomSheetBehavior.halfExpandedRatio = ratioHalfExpandedNormal
                    findViewById<LinearLayout>(R.id.llAlarmInQuickSettings).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rlBatterySaveInQuickSettings).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rlFlashLightForSOS).visibility = View.GONE
                }
                "sos" -> {
                    enableCalls()
                    this.findViewById<View>(R.id.bottomSheetContent)
                        .findViewById<RelativeLayout>(R.id.llCallsEnableForAsset).visibility = View.GONE
                    this.findViewById<View>(R.id.bottomSheetContent)
                        .findViewById<ImageButton>(R.id.ibDNDButton).visibility = View.VISIBLE
                    this.findViewById<View>(R.id.bottomSheetContent)
                        .findViewById<ImageButton>(R.id.ibFindAssetButton).visibility = View.GONE
                    this.findViewById<View>(R.id.bottomSheetContent)
                        .findViewById<LinearLayout>(R.id.buttonsHolderPet).visibility = View.GONE
                    this.standardBottomSheetBehavior.halfExpandedRatio = ratioHalfExpandedNormal
                    findViewById<LinearLayout>(R.id.llAlarmInQuickSettings).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.rlBatterySaveInQuickSettings).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.rlFlashLightForSOS).visibility = View.VISIBLE
                }
                "thAsIstNEinGoOd" -> {
                    val selectedTracker = TrackerInformationHandler.selectedTracker
                    if (MainMapFragment.isShowAllTrackersActivated != null && selectedTracker.isOnline == "1") {
                        if (!MainMapFragment.isShowAllTrackersActivated!!) {
                            // Replaces this activity's own intent property with the new one before
                            // starting it.
                            this.intent = Intent(this, ChooseFunctionalityActivity::class.java)
                            this.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            this.intent.putExtra("idOfTracker", selectedTracker.id)
                            this.startActivity(this.intent)
                            this.finish()
                        }
                    }
                }
            }
            // Stored after the views change, so any value, including one with no branch, becomes
            // the current mode.
            field = value
        }
    /**
     * Every tab branch follows the same order. It records the index, rebuilds the spinner (which
     * adds the show-all entry only on the map tab), sets the header bars, hides the current
     * fragment and shows the target, then updates active. It returns true so the bar marks the
     * item selected, and false for any other id.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.mainMapFragmentNavigation -> {
                    indexOfVisibleChildOfBottomNavigation = MAIN_MAP_INDEX
                    updateSpinner()
                    changeStatusBar(false)
                    findViewById<FrameLayout>(R.id.standardBottomSheety).visibility = View.VISIBLE
                    fragmentManager.beginTransaction().hide(active).show(mainMapFragment).commit()
                    active = mainMapFragment
                    return true
                }

                R.id.historyMapFragmentNavigation -> {
                    indexOfVisibleChildOfBottomNavigation = HISTORY_MAP_INDEX
                    updateSpinner()
                    changeStatusBar(false)
                    findViewById<FrameLayout>(R.id.standardBottomSheety).visibility = View.VISIBLE
                    fragmentManager.beginTransaction().hide(active).show(historyMapFragment).commit()
                    active = historyMapFragment
                    return true
                }

                R.id.eventsFragmentNavigation -> {
                    indexOfVisibleChildOfBottomNavigation = EVENTS_INDEX
                    updateSpinner()
                    changeStatusBar(false)
                    // Must come after changeStatusBar(false), which has just made the sheet
                    // visible. Events is the one non-settings tab without the sheet.
                    findViewById<FrameLayout>(R.id.standardBottomSheety).visibility = View.INVISIBLE
                    fragmentManager.beginTransaction().hide(active).show(eventsFragment).commit()
                    active = eventsFragment
                    return true
                }

                R.id.settingsFragmentNavigation -> {
                    indexOfVisibleChildOfBottomNavigation = SETTINGS_INDEX
                    updateSpinner()
                    // changeStatusBar(true) itself hides the sheet and swaps in the settings bar,
                    // so this branch sets no sheet visibility.
                    changeStatusBar(true)
                    fragmentManager.beginTransaction().hide(active).show(settingsFragment).commit()
                    active = settingsFragment
                    return true
                }
            }
            return false
        }

    }
    /**
     * The fragment currently shown. It starts as the map because setUpNavigation leaves only the
     * map unhidden.
     */
    var active: Fragment = mainMapFragment
    /**
     * Becomes true once updateSpinner has attached the adapter to the spinner. Later calls only
     * notify the adapter.
     */
    var isSpinnerSet = false
    /**
     * Backing list of adapter. updateSpinner clears and refills this same list and then calls
     * notifyDataSetChanged, so the list object must not be swapped for a new one.
     */
    var arrayForTrackersNames = arrayListOf<String>()
    /**
     * Written on a Timer thread and read on the UI thread, hence volatile.
     */
    @Volatile private var isBackPressedInLastTwoSeconds = false
    /**
     * Kept so a second back press can cancel the exit hint before leaving.
     */
    private var toastForExit: Toast? = null
    private var timerForKillingAppAfterFiveMinutesInBackground: Timer? = null

    /**
     * Four fragments means only the tabs are present, so back needs two presses to leave. With any
     * overlay added on top, for example five fragments with SafeZonesFragment open, one press
     * removes every non-tab fragment at once and shows the navigation bar again.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.fragments.size == 4) {
            if (isBackPressedInLastTwoSeconds) {
                toastForExit?.cancel()
                // Arms the five-minute close timer before the default back handling runs.
                killAppAfterFiveMinutes()
                super.onBackPressed()
            } else {
                isBackPressedInLastTwoSeconds = true
                // The flag is cleared on the Timer's own thread 2000 ms after the first press, so
                // the second press must come within 2 seconds. The timer then ends its thread.
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        isBackPressedInLastTwoSeconds = false
                        timer.cancel()
                    }
                }, 2000)
                // The toast lasts longer than the two-second window, which is why a second press
                // cancels it.
                toastForExit = Toast.makeText(this, this.resources.getString(R.string.back_to_exit), Toast.LENGTH_LONG)
                if (toastForExit != null) {
                    toastForExit!!.show()
                }
            }
        } else {
            for (fragment in supportFragmentManager.fragments) {
                if (fragment !is MainMapFragment && fragment !is HistoryMapFragment && fragment !is EventsFragment && fragment !is SettingsFragment && fragment != null) {
                    supportFragmentManager
                        .beginTransaction()
                        .remove(fragment)
                        .commit()

                }
            }
            this.findViewById<BottomNavigationView>(R.id.bttm_nav).visibility = View.VISIBLE
        }
    }

    /**
     * Any earlier close timer is cancelled first, so at most one is pending at a time.
     * finishAndRemoveTask runs on the Timer's thread, not the UI thread. If scheduling throws, the
     * stack trace is printed and no timer is stored.
     */
    private fun killAppAfterFiveMinutes() {
        try {
            timerForKillingAppAfterFiveMinutesInBackground?.cancel()
            val timerForKillingApp = Timer()
            val timerTask = object : TimerTask() {
                override fun run() {
                    this@HomeActivity.finishAndRemoveTask()
                }
            }
            // 300000 ms is 5 minutes. Only the most recent timer is kept, an earlier one is cancelled
            // above, and onResume cancels that one with its thread.
            timerForKillingApp.schedule(timerTask, 300000L)
            timerForKillingAppAfterFiveMinutesInBackground = timerForKillingApp
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Stops the map's periodic refresh and marks it as backgrounded so onResume can restart it. It
     * then arms the close timer, so five minutes away from this screen ends the task.
     */
    override fun onPause() {
        super.onPause()
        mainMapFragment.timer.cancel()
        mainMapFragment.hasBeenToBackground = true
        killAppAfterFiveMinutes()
    }

    /**
     * Cancels the pending close timer. When the map was backgrounded, the refresh is posted to a
     * view's message queue, so it runs after onResume returns instead of inside it. The flag is
     * cleared first so the refresh is not started again.
     */
    override fun onResume() {
        super.onResume()
        findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility = View.INVISIBLE
        timerForKillingAppAfterFiveMinutesInBackground?.cancel()
        if (mainMapFragment.hasBeenToBackground) {
            findViewById<RelativeLayout>(R.id.rlMarker).post(object : Runnable {
                override fun run() {
                    mainMapFragment.hasBeenToBackground = false
                    mainMapFragment.startPeriodicTimerForTrackerInformation()
                }
            });
        }
    }

    /**
     * Releases this activity from TrackerInformationHandler and cancels the intro timer. The
     * five-minute close timer is not touched here.
     */
    override fun onDestroy() {
        super.onDestroy()
        introTimer?.cancel()
        TrackerInformationHandler.releaseHomeActivity(this)
    }

    /**
     * Shows the call and sound controls without saving the "areTheyVisible" preference, unlike
     * setStateOfCallSettings(true).
     */
    private fun enableCalls() {
        this.findViewById<View>(R.id.bottomSheetContent)
            .findViewById<ImageButton>(R.id.ibCallTracker).visibility = View.VISIBLE
        this.findViewById<View>(R.id.bottomSheetContent)
            .findViewById<ImageButton>(R.id.ibForceTrackerToCall).visibility = View.VISIBLE
        this.findViewById<View>(R.id.bottomSheetContent)
            .findViewById<RelativeLayout>(R.id.rlSoundSettingsInQuickMenu).visibility = View.VISIBLE
    }

    /**
     * Runs before onCreate. A missing or null saved language falls back to "en". The when maps
     * each listed code to itself, so any other saved code passes through unchanged. The code is
     * also sent to the server for notifications, and then the base context is wrapped with that
     * locale.
     */
    override fun attachBaseContext(newBase: Context) {
        val preferences = MyPreferences()
        var language = preferences.getString(newBase, "languageChosen", "en") ?: "en"
        when (language) {
            "en" -> language = "en"
            "bg" -> language = "bg"
            "el" -> language = "el"
            "de" -> language = "de"
            "hu" -> language = "hu"
            "mk" -> language = "mk"
        }
        setLanguageForNotifications(language)
        super.attachBaseContext(MyContextWrapper.wrap(newBase, language))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setUpNavigation makes the four tab fragments anew, so none is restored after a recreate.
        super.onCreate(null)
        // Registers this activity with TrackerInformationHandler before any request is made.
        // onDestroy releases it.
        TrackerInformationHandler.setHomeActivity(this)
        setContentView(R.layout.activity_home)
        // The adapter is built before loadTrackersInformation, because updateSpinner, reached
        // after tracker data arrives, uses the lateinit adapter.
        adapter = ArrayAdapter(this, R.layout.spinner_item, arrayForTrackersNames)
        adapter.setDropDownViewResource(R.layout.custom_spinner_item)
        loadTrackersInformation()
        setUpNavigation()
        setupStandardBottomSheet()
        makeIntroGreatAgain()
    }

    /**
     * runOnUiThread runs the block at once when called on the UI thread and posts it otherwise.
     * The isDestroyed check runs inside that block, so it reflects the state at the time the block
     * runs.
     */
    fun loadTrackersInformation() {
        // The lock is held only while the request is issued. It is reentrant, so a nested call on
        // the same thread does not deadlock.
        // Retries come from timer threads; the tracker lists are only changed on the UI thread, and
        // a closed home screen loads nothing more.
        runOnUiThread { if (!isDestroyed) lock.withLock {
            TrackerInformationHandler.getIdsAndNamesOfTrackers(LoadTrackersInformationCallback(this))
        } }
    }

    /**
     * The spinner list is rebuilt before setSelection so the selected index exists in it. The
     * sheet controls, listeners, the three tabs and any open tracker-settings or alarms overlay
     * are then refreshed, and the loading indicator is hidden at the end.
     */
    internal fun updateWholeAppWithNewSelectedTrackerInfo() {
        updateSpinner()
        findViewById<Spinner>(R.id.spinnerForTrackersNames).setSelection(TrackerInformationHandler.selectedTrackerIndex)
        NotificationsHandler.getFcmTokenAndRegisterToOurServer(this, "111111111", false)
        TrackerInformationHandler.selectedTracker
        setProfileImage()
        // Each setter here replaces the view's previous listener, so repeated refreshes do not
        // stack listeners.
        setButtonsListeners()
        setRightImageForSoundMode()
        setRightValuesToVolumeSeekBars()
        setBatterySaveMode()
        mainMapFragment.updateMarkerOnMap()
        eventsFragment.updateList()
        historyMapFragment.updateMarkersOnMapForCurrentDay()
        tryToUpdateTrackerSettings()
        tryToUpdateAlarmsList()
        findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility = View.INVISIBLE
    }

    /**
     * Only when tracker settings are open. replace puts a fresh instance under the same tag in
     * homeCL, so the screen shows the newly selected tracker. replace also removes every other
     * fragment added to homeCL.
     */
    private fun tryToUpdateTrackerSettings() {
        if (fragmentManager.findFragmentByTag("trackerSettingsFullScreen") != null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.homeCL, TrackerSettingsFragment(), "trackerSettingsFullScreen").commit()
        }
    }

    private fun tryToUpdateAlarmsList() {
        if (fragmentManager.findFragmentByTag("alarmListTag") != null) {
            supportFragmentManager.beginTransaction().replace(R.id.homeCL, AlarmsListFragment(), "alarmListTag")
                .commit()
        }
    }

    /**
     * When ProfileImageHandler leaves uriImageGlobal null, the home image keeps whatever it showed
     * before.
     */
    private fun setProfileImage() {
        ProfileImageHandler.getImageFromPhone(this)
        if (ProfileImageHandler.uriImageGlobal != null) {
            findViewById<ShapeableImageView>(R.id.sivProfileImageHome).setImageURI(ProfileImageHandler.uriImageGlobal)
        }
    }

    /**
     * Both light controls show on only for status "2". Setting isChecked here can fire the switch
     * listener, but by then the status already matches, so no command is sent.
     */
    fun setRightImageForLightTorch() {
        val selectedTracker = TrackerInformationHandler.selectedTracker
        findViewById<ImageButton>(R.id.ibFlashlightPet).isSelected = selectedTracker.lightStatus == TURN_LED_ON
        findViewById<Switch>(R.id.switchFlashLightSOS).isChecked = selectedTracker.lightStatus == TURN_LED_ON
    }

    /**
     * Clears all four sound buttons so that setRightImageForSoundMode can select exactly one of
     * them.
     */
    internal fun deselectAllSoundProfileButtons() {
        this.findViewById<View>(R.id.bottomSheetContent)
            .findViewById<ImageButton>(R.id.ibSoundOnlyInBottomSheet).isSelected = false
        this.findViewById<View>(R.id.bottomSheetContent)
            .findViewById<ImageButton>(R.id.ibVibrateOnlyInBottomSheet).isSelected = false
        this.findViewById<View>(R.id.bottomSheetContent).findViewById<ImageButton>(R.id.ibMuteInBottomSheet).isSelected =
            false
        this.findViewById<View>(R.id.bottomSheetContent)
            .findViewById<ImageButton>(R.id.ibSoundAndVibrateInBottomSheet).isSelected = false
    }

    private fun setButtonsListeners() {
        findViewById<SeekBar>(R.id.seekBarVolume).setOnSeekBarChangeListener(VolumeSeekBarListener(this))
        findViewById<SeekBar>(R.id.seekBarCallVolume).setOnSeekBarChangeListener(CallVolumeSeekBarListener(this))

        findViewById<ImageButton>(R.id.ibShowSpinner).setOnClickListener(ShowSpinnerClickListener(this))
        // The tag "alarmListTag" is what tryToUpdateAlarmsList looks for.
        // executePendingTransactions makes the fragment findable as soon as the listener returns.
        findViewById<LinearLayout>(R.id.llAlarmInQuickSettings).setOnClickListener {
            fragmentManager.beginTransaction()
                .add(R.id.homeCL, AlarmsListFragment(), "alarmListTag").commit()
            fragmentManager.executePendingTransactions()
        }

        // setStateOfCallSettings writes isChecked back with the same value. A CompoundButton does
        // not report an unchanged state, so this does not loop.
        findViewById<Switch>(R.id.switchCallsInQuickSettings).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                this.setStateOfCallSettings(true)
            } else {
                this.setStateOfCallSettings(false)
            }
        }
        // A command is sent only when the switch disagrees with the tracker's last known status.
        // Checked sends "2" and unchecked sends "1". Success reloads tracker info, and a failure
        // restores the switch through setRightImageForLightTorch.
        findViewById<Switch>(R.id.switchFlashLightSOS).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (TrackerInformationHandler.selectedTracker.lightStatus != TURN_LED_ON) {
                    this.findViewById<Switch>(R.id.switchFlashLightSOS).isChecked = true
                    this.turnOnLed(TURN_LED_ON, true)
                }
            } else {
                if (TrackerInformationHandler.selectedTracker.lightStatus == TURN_LED_ON) {
                    this.findViewById<Switch>(R.id.switchFlashLightSOS).isChecked = false
                    this.turnOnLed(TURN_LED_DEFAULT, true)
                }

            }
        }
        this.findViewById<View>(R.id.bottomSheetContent)
            .findViewById<ImageButton>(R.id.ibSoundAndVibrateInBottomSheet)
            .setOnClickListener(SoundAndVibrateClickListener(this))
        this.findViewById<View>(R.id.bottomSheetContent).findViewById<ImageButton>(R.id.ibSoundOnlyInBottomSheet)
            .setOnClickListener(SoundOnlyClickListener(this))
        this.findViewById<View>(R.id.bottomSheetContent)
            .findViewById<ImageButton>(R.id.ibVibrateOnlyInBottomSheet)
            .setOnClickListener(VibrateOnlyClickListener(this))
        this.findViewById<View>(R.id.bottomSheetContent).findViewById<ImageButton>(R.id.ibMuteInBottomSheet)
            .setOnClickListener(MuteClickListener(this))

        this.findViewById<View>(R.id.SettingsBarInHome).findViewById<ImageButton>(R.id.ibSupportInSettings)
            .setOnClickListener(SupportInSettingsClickListener(this))

        // Toggles by the tracker's reported status, not by the button's own selected state. With
        // status "2" a tap sends "1", and with any other status it sends "2".
        findViewById<ImageButton>(R.id.ibFlashlightPet).setOnClickListener {
            if (TrackerInformationHandler.selectedTracker.lightStatus != TURN_LED_ON) {
                this.findViewById<ImageButton>(R.id.ibFlashlightPet).setSelected(true)
                this.turnOnLed(TURN_LED_ON, true)
            } else {
                this.findViewById<ImageButton>(R.id.ibFlashlightPet).setSelected(false)
                this.turnOnLed(TURN_LED_DEFAULT, true)
            }
        }
        this.findViewById<View>(R.id.homeBarInHome).findViewById<ImageButton>(R.id.ibSupportInHome)
            .setOnClickListener(SupportInHomeClickListener(this))

        //Listener for profile image
        findViewById<ShapeableImageView>(R.id.sivProfileImageHome).setOnClickListener {
            // Opens a square crop screen. Its result comes back in onActivityResult under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity()
                .setAspectRatio(1, 1)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this)
        }

        this.findViewById<View>(R.id.bottomSheetContent).findViewById<ImageButton>(R.id.ibCallTracker)
            .setOnClickListener {
                // With CALL_PHONE granted, this opens the dialer with the tracker's number.
                // Otherwise it requests the permission with code 111 and this listener does not
                // dial.
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CALL_PHONE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val selectedTracker = TrackerInformationHandler.selectedTracker
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:" + selectedTracker.phoneNumber)
                    startActivity(intent)
                } else {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 111)
                }
            }

        this.findViewById<View>(R.id.bottomSheetContent).findViewById<ImageButton>(R.id.ibForceTrackerToCall)
            .setOnClickListener {
                fragmentManager.beginTransaction()
                    .add(R.id.homeCL, DialogAskForPhoneNumberToCallFragment(), "askForNumberFragment")
                    .commit()
                fragmentManager.executePendingTransactions()
            }
        this.findViewById<View>(R.id.bottomSheetContent).findViewById<ImageButton>(R.id.ibManageSafeZones)
            .setOnClickListener {
                // The navigation bar is hidden while the overlay is open. The else branch of
                // onBackPressed shows it again. The loading indicator is shown and hidden within
                // the same handler call.
                findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility = View.VISIBLE
                findViewById<BottomNavigationView>(R.id.bttm_nav).visibility = View.INVISIBLE
                fragmentManager.beginTransaction()
                    .add(R.id.homeCL, SafeZonesFragment(), "safezones").commit()
                fragmentManager.executePendingTransactions()
                findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility = View.INVISIBLE
            }

        this.findViewById<View>(R.id.bottomSheetContent).findViewById<ImageButton>(R.id.ibStatisticsPet)
            .setOnClickListener {
                findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility = View.VISIBLE
                findViewById<BottomNavigationView>(R.id.bttm_nav).visibility = View.INVISIBLE
                fragmentManager.beginTransaction().add(R.id.homeCL, StatisticPetFragment(), "statisticPet")
                    .commit()
                fragmentManager.executePendingTransactions()
                findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility = View.INVISIBLE
            }
        this.findViewById<View>(R.id.bottomSheetContent).findViewById<ImageButton>(R.id.ibCommands)
            .setOnClickListener {
                findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility = View.VISIBLE
                findViewById<BottomNavigationView>(R.id.bttm_nav).visibility = View.INVISIBLE
                fragmentManager.beginTransaction().add(R.id.homeCL, PetCommandsFragment(), "commands_tag")
                    .commit()
                fragmentManager.executePendingTransactions()
                findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility = View.INVISIBLE
            }
        this.findViewById<View>(R.id.bottomSheetContent).findViewById<ImageButton>(R.id.ibDNDButton)
            .setOnClickListener {
                findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility = View.VISIBLE
                findViewById<BottomNavigationView>(R.id.bttm_nav).visibility = View.INVISIBLE
                fragmentManager.beginTransaction().add(R.id.homeCL, DNDFragment(), "dndTag").commit()
                fragmentManager.executePendingTransactions()
                findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility = View.INVISIBLE
            }
        this.findViewById<View>(R.id.bottomSheetContent).findViewById<ImageButton>(R.id.ibPetProfile)
            .setOnClickListener {
                findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility = View.VISIBLE
                findViewById<BottomNavigationView>(R.id.bttm_nav).visibility = View.INVISIBLE
                fragmentManager.beginTransaction().add(R.id.homeCL, PetProfileFragment(), "petProfTag")
                    .commit()
                fragmentManager.executePendingTransactions()
                findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility = View.INVISIBLE
            }
        this.findViewById<View>(R.id.bottomSheetContent).findViewById<View>(R.id.bottomSheetContent)
            .findViewById<RelativeLayout>(R.id.rlBatterySaveInQuickSettings).setOnClickListener {
                this.findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility = View.VISIBLE
                val fragment = DialogBatterySaveModeFragment.newInstance("quickSettingCallSamuraiJack")
                fragmentManager.beginTransaction()
                    .add(R.id.homeCL, fragment, "batterySaveMode").commit()
                fragmentManager.executePendingTransactions()
                findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility = View.INVISIBLE
            }

        this.findViewById<View>(R.id.bottomSheetContent).findViewById<View>(R.id.bottomSheetContent)
            .findViewById<ImageButton>(R.id.ibFindAssetButton).setOnClickListener { findTracker() }

        val spinner = this.findViewById<Spinner>(R.id.spinnerForTrackersNames)
        // Example with three trackers on the map tab: positions 0 to 2 select a tracker, and
        // position 3 passes the test because 3 + 1 > 3. On other tabs the list has no show-all
        // entry, so every position selects a tracker.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The entry after the last tracker is "show all devices"
                if (position + 1 > TrackerInformationHandler.allTrackers.size) {
                    MainMapFragment.isShowAllTrackersActivated = true
                    findViewById<FrameLayout>(R.id.standardBottomSheety).visibility = View.INVISIBLE
                    findViewById<View>(R.id.homeBarInHome).findViewById<ShapeableImageView>(R.id.sivProfileImageHome).visibility =
                        View.INVISIBLE
                    val tempMainMapFragment =
                        fragmentManager.findFragmentByTag("mainMap") as MainMapFragment
                    tempMainMapFragment.updateMarkerOnMap()
                } else {
                    selectNewTracker(position)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

    /**
     * The show-all flag is cleared and the sheet shown only on the map tab. On the other tabs
     * those stay as they are. The new tracker id is saved to preferences, and a fresh load of
     * tracker information follows.
     */
    fun selectNewTracker(position: Int) {
        if (indexOfVisibleChildOfBottomNavigation == MAIN_MAP_INDEX) {
            findViewById<FrameLayout>(R.id.standardBottomSheety).visibility = View.VISIBLE
            MainMapFragment.isShowAllTrackersActivated = false
        }
        findViewById<View>(R.id.homeBarInHome).findViewById<ShapeableImageView>(R.id.sivProfileImageHome).visibility =
            View.VISIBLE
        TrackerInformationHandler.setNewSelectedTrackerIndex(position)
        val id = TrackerInformationHandler.selectedTracker.id
        preferences.putString(this, "selectedTrackID", id)
        loadTrackersInformation()
    }

    /**
     * Tracker volumes are 1-based strings and the seek bars are 0-based: a volumeRing of "5" gives
     * progress 4. A non-numeric value makes toInt throw.
     */
    private fun setRightValuesToVolumeSeekBars() {
        findViewById<SeekBar>(R.id.seekBarVolume)
            .setProgress(TrackerInformationHandler.selectedTracker.volumeRing.toInt() - 1)
        findViewById<SeekBar>(R.id.seekBarCallVolume)
            .setProgress(TrackerInformationHandler.selectedTracker.volumeCall.toInt() - 1)
    }

    /**
     * Codes "1" to "4" each select one button. Any other value leaves all four deselected.
     */
    private fun setRightImageForSoundMode() {
        deselectAllSoundProfileButtons()
        when (TrackerInformationHandler.selectedTracker.soundProfile) {
            "1" -> this.findViewById<View>(R.id.bottomSheetContent).findViewById<ImageButton>(R.id.ibSoundAndVibrateInBottomSheet).isSelected =
                true
            "2" -> this.findViewById<View>(R.id.bottomSheetContent).findViewById<ImageButton>(R.id.ibSoundOnlyInBottomSheet).isSelected =
                true
            "3" -> this.findViewById<View>(R.id.bottomSheetContent)
                .findViewById<ImageButton>(R.id.ibVibrateOnlyInBottomSheet).isSelected = true
            "4" -> this.findViewById<View>(R.id.bottomSheetContent).findViewById<ImageButton>(R.id.ibMuteInBottomSheet).isSelected =
                true
        }
    }

    /**
     * Only "1" counts as on. Any other value unchecks the switch.
     */
    fun setBatterySaveMode() {
        val isOn = (TrackerInformationHandler.selectedTracker.batterySaveMode == "1")
        this.findViewById<View>(R.id.bottomSheetContent).findViewById<View>(R.id.bottomSheetContent)
            .findViewById<Switch>(R.id.switchBatterySaveInQuickSettings).isChecked = isOn
    }

    /**
     * The choice is persisted under "areTheyVisible" and the switch is kept in step. When off, the
     * call buttons become INVISIBLE and keep their space, while the sound settings are removed
     * from the layout with GONE.
     */
    fun setStateOfCallSettings(areActivated: Boolean) {
        if (areActivated) {
            preferences.putBoolean(this, "areTheyVisible", true)
            this.findViewById<View>(R.id.bottomSheetContent)
                .findViewById<ImageButton>(R.id.ibCallTracker).visibility = View.VISIBLE
            this.findViewById<View>(R.id.bottomSheetContent)
                .findViewById<ImageButton>(R.id.ibForceTrackerToCall).visibility = View.VISIBLE
            this.findViewById<View>(R.id.bottomSheetContent)
                .findViewById<RelativeLayout>(R.id.rlSoundSettingsInQuickMenu).visibility = View.VISIBLE
            findViewById<Switch>(R.id.switchCallsInQuickSettings).isChecked = true
        } else if (!areActivated) {
            preferences.putBoolean(this, "areTheyVisible", false)
            this.findViewById<View>(R.id.bottomSheetContent)
                .findViewById<ImageButton>(R.id.ibCallTracker).visibility = View.INVISIBLE
            this.findViewById<View>(R.id.bottomSheetContent)
                .findViewById<ImageButton>(R.id.ibForceTrackerToCall).visibility = View.INVISIBLE
            this.findViewById<View>(R.id.bottomSheetContent)
                .findViewById<RelativeLayout>(R.id.rlSoundSettingsInQuickMenu).visibility = View.GONE
            findViewById<Switch>(R.id.switchCallsInQuickSettings).isChecked = false
        }
    }

    /**
     * With isFitToContents false the sheet has a half-expanded state sized by halfExpandedRatio,
     * which trackerMode sets. isHideable false stops the user from swiping it fully away.
     */
    private fun setupStandardBottomSheet() {
        standardBottomSheetBehavior = BottomSheetBehavior.from(findViewById<FrameLayout>(R.id.standardBottomSheety))
        standardBottomSheetBehavior.isHideable = false
        standardBottomSheetBehavior.isFitToContents = false
        val callback = object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        }
        standardBottomSheetBehavior.addBottomSheetCallback(callback)
        standardBottomSheetBehavior.saveFlags = BottomSheetBehavior.SAVE_ALL
    }

    /**
     * The map is added last and left unhidden, and the other three are added hidden.
     * executePendingTransactions runs all four now, so their tags ("settings", "events",
     * "historyMap", "mainMap") can be found right away.
     */
    private fun setUpNavigation() {
        // The tabs are made anew below with the map shown, so the bar restores no selection either.
        findViewById<BottomNavigationView>(R.id.bttm_nav).isSaveEnabled = false
        findViewById<BottomNavigationView>(R.id.bttm_nav).setOnNavigationItemSelectedListener(
            mOnNavigationItemSelectedListener
        )
        fragmentManager.beginTransaction().add(R.id.main_container, settingsFragment, "settings")
            .hide(settingsFragment).commit()
        fragmentManager.beginTransaction().add(R.id.main_container, eventsFragment, "events")
            .hide(eventsFragment).commit()
        fragmentManager.beginTransaction().add(R.id.main_container, historyMapFragment, "historyMap")
            .hide(historyMapFragment).commit()
        fragmentManager.beginTransaction().add(R.id.main_container, mainMapFragment, "mainMap").commit()
        fragmentManager.executePendingTransactions()
    }

    /**
     * Chooses between the settings header and the home header, and hides the sheet only in
     * settings.
     */
    private fun changeStatusBar(isInSettings: Boolean) {
        if (isInSettings) {
            findViewById<FrameLayout>(R.id.standardBottomSheety).visibility = View.INVISIBLE
            findViewById<View>(R.id.SettingsBarInHome).visibility = View.VISIBLE
            findViewById<View>(R.id.homeBarInHome).visibility = View.INVISIBLE
        } else {
            findViewById<FrameLayout>(R.id.standardBottomSheety).visibility = View.VISIBLE
            findViewById<View>(R.id.SettingsBarInHome).visibility = View.INVISIBLE
            findViewById<View>(R.id.homeBarInHome).visibility = View.VISIBLE
        }
    }

    /**
     * While true, dispatchTouchEvent swallows every touch. It is internal so code outside this
     * class can clear it.
     */
    internal var inTutorialMode = false
    // The intro's one timer, cancelled with its thread when home closes.
    private var introTimer: Timer? = null
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return if (!inTutorialMode) {
            super.dispatchTouchEvent(ev)
        } else {
            true
        }
    }

    /**
     * Runs only when "isTooltipsActive" is true, which defaults to false. Touches are blocked from
     * this point. The task gets the timer so it can cancel it, and it starts after 5000 ms.
     */
    private fun makeIntroGreatAgain() {
        if (!preferences.getBoolean(this, "isTooltipsActive", false)) {
            return
        }
        val displayMetrics = resources.displayMetrics
        inTutorialMode = true
        val timer = Timer()
        introTimer = timer
        timer.schedule(
            MakeIntroGreatAgainTask(
                this,
                R.style.ToolTipAltStyle,
                displayMetrics,
                timer
            ), 5000
        )

    }

    /**
     * Success needs both HTTP 200 and a body whose "isok" is true. A missing body or field gives
     * null and goes to Utils.handleErrorOnRequest. A success with needRefresh reloads tracker
     * info, then shows the toast for the status sent.
     */
    fun turnOnLed(status: String, needRefresh: Boolean) {
        val id = TrackerInformationHandler.selectedTracker.id
        val retrofit = RetrofitInstance.retrofitInstance
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.turnOnLedParty(Token.authorization, id, status)
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val isOK = response.body()?.get("isok")?.asBoolean
                if (response.code() == 200 && isOK == true) {
                    if (needRefresh) {
                        loadTrackersInformation()
                    }
                    when (status) {
                        TURN_LED_ON -> {
                            Toast.makeText(
                                this@HomeActivity, this@HomeActivity.resources.getString(
                                    R.string.turn_on_led_description
                                ), Toast.LENGTH_LONG
                            ).show()
                        }
                        TURN_LED_DEFAULT -> {
                            Toast.makeText(
                                this@HomeActivity, this@HomeActivity.resources.getString(
                                    R.string.turn_off_led_description
                                ), Toast.LENGTH_LONG
                            ).show()
                        }
                        TURN_LED_OFF -> {
                            Toast.makeText(
                                this@HomeActivity, this@HomeActivity.resources.getString(
                                    R.string.turn_off_led_permanently_description
                                ), Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } else {
                    Utils.handleErrorOnRequest(
                        this@HomeActivity,
                        response,
                        this@HomeActivity.resources
                    )
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // The light shows the tracker's last known status again.
                setRightImageForLightTorch()
                Toast.makeText(
                    applicationContext,
                    this@HomeActivity.resources.getString(R.string.problem_sending_command),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    /**
     * Uses the same success test as turnOnLed: HTTP 200 plus "isok" true. It reloads nothing and
     * only reports by toast.
     */
    private fun findTracker() {
        val id = TrackerInformationHandler.selectedTracker.id
        val retrofit = RetrofitInstance.retrofitInstance
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.findTracker(Token.authorization, id)
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                val isOK = response.body()?.get("isok")?.asBoolean
                if (response.code() == 200 && isOK == true) {
                    Toast.makeText(
                        this@HomeActivity, this@HomeActivity.resources.getString(
                            R.string.find_tracker_description
                        ), Toast.LENGTH_LONG
                    ).show()
                } else {
                    Utils.handleErrorOnRequest(
                        this@HomeActivity,
                        response,
                        this@HomeActivity.resources
                    )
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Toast.makeText(
                    applicationContext,
                    this@HomeActivity.resources.getString(R.string.problem_sending_command),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    /**
     * A cropped image is saved for the selected tracker id and shown on the home header. It is
     * also shown in the tracker-settings and add-tracker fragments when they are open. Any result
     * code other than OK or the crop error code changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val uri = result.uri
                val uriImage = ProfileImageHandler.saveImageToPhone(
                    this,
                    uri,
                    TrackerInformationHandler.selectedTracker.id
                )
                findViewById<ShapeableImageView>(R.id.sivProfileImageHome).setImageURI(uriImage)
                val trackerSettingsFragment =
                    fragmentManager.findFragmentByTag("trackerSettingsFullScreen")
                if (trackerSettingsFragment != null) {
                    // view!! throws if the fragment exists but has no view yet.
                    val image = trackerSettingsFragment.view!!
                        .findViewById<ShapeableImageView>(R.id.imageInTrackerSettings)
                    image?.setImageURI(uriImage)
                }
                val addTrackerFragment = fragmentManager.findFragmentByTag("addTrackerToThisProfile")
                if (addTrackerFragment != null) {
                    val image = addTrackerFragment.view!!
                        .findViewById<ShapeableImageView>(R.id.ivProfileImageInAddTracker)
                    image?.setImageURI(uriImage)
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.error
                Toast.makeText(this, R.string.problem_cropping_image, Toast.LENGTH_SHORT).show()
            }
        }
    }


    override fun onListFragmentInteraction(item: Event?) {}

    /**
     * Writes the breed into the open pet profile and removes its breed list child fragment. The
     * breed is stored under "breed" plus the tracker id, so id "42" gives key "breed42". A null
     * breed clears the field and is not stored.
     */
    override fun onListFragmentInteraction(breed: String?) {
        val petProfileFragment = fragmentManager.findFragmentByTag("petProfTag")
        if (petProfileFragment != null) {
            petProfileFragment.view!!.findViewById<TextView>(R.id.etBreed).text = breed
            val breedListFragment = petProfileFragment.childFragmentManager.findFragmentByTag("breedListTag")
            if (breedListFragment != null) {
                petProfileFragment.childFragmentManager.beginTransaction().remove(breedListFragment).commit()
            }
        }
        if (breed != null) {
            preferences.putString(this, "breed" + TrackerInformationHandler.selectedTracker.id, breed)
        }
    }

    /**
     * Example: two trackers on the map tab give three entries, the last being "show all devices",
     * and on the history tab only two. With exactly one tracker the spinner is disabled and its
     * button is hidden. Any other count, including zero, enables them.
     */
    private fun updateSpinner() {
        val assets = TrackerInformationHandler.allTrackers
        if (assets.size == 1) {
            this@HomeActivity.findViewById<ImageButton>(R.id.ibShowSpinner).visibility = View.GONE
            this@HomeActivity.findViewById<Spinner>(R.id.spinnerForTrackersNames).isEnabled = false
        } else {
            this@HomeActivity.findViewById<ImageButton>(R.id.ibShowSpinner).visibility = View.VISIBLE
            this@HomeActivity.findViewById<Spinner>(R.id.spinnerForTrackersNames).isEnabled = true
        }
        arrayForTrackersNames.clear()
        assets.forEach { information ->
            arrayForTrackersNames.add(information.nickname)
        }
        if (indexOfVisibleChildOfBottomNavigation == MAIN_MAP_INDEX) {
            arrayForTrackersNames.add(this.applicationContext.getString(R.string.show_all_devices))
        }
        if (isSpinnerSet == false) {
            if (this@HomeActivity.findViewById<Spinner>(R.id.spinnerForTrackersNames) != null) {
                adapter.notifyDataSetChanged()
                this@HomeActivity.findViewById<Spinner>(R.id.spinnerForTrackersNames).adapter = adapter
                isSpinnerSet = true
            }
        } else {
            adapter.notifyDataSetChanged()
            // Off the map tab the show-all entry is gone, so while show-all is active the spinner
            // falls back to the selected tracker's index.
            if (MainMapFragment.isShowAllTrackersActivated == true && indexOfVisibleChildOfBottomNavigation != MAIN_MAP_INDEX) {
                this@HomeActivity.findViewById<Spinner>(R.id.spinnerForTrackersNames)
                    .setSelection(
                        TrackerInformationHandler.selectedTrackerIndex
                    )
            }
            if (MainMapFragment.isShowAllTrackersActivated == true && indexOfVisibleChildOfBottomNavigation == MAIN_MAP_INDEX) {
                this@HomeActivity.findViewById<Spinner>(R.id.spinnerForTrackersNames)
                    .setSelection(this@HomeActivity.findViewById<Spinner>(R.id.spinnerForTrackersNames).count)
            }
        }
    }

    /**
     * When the selected tracker's id is empty, nothing is sent. Otherwise the language change is
     * queued and SetLanguageCallback handles the reply.
     */
    private fun setLanguageForNotifications(language: String?) {
        val trackerID = TrackerInformationHandler.selectedTracker.id
        if (trackerID == "")
            return
        val retrofit = RetrofitInstance.retrofitInstance
        val apiInterface = retrofit.create(ApiInterface::class.java)
        language?.let {
            apiInterface.changeLanguage(Token.authorization, trackerID, "lang", language).enqueue(
                SetLanguageCallback()
            )
        }
    }

    /**
     * Assigned in onCreate before the first tracker load. updateSpinner attaches it to the spinner
     * once.
     */
    lateinit var adapter: ArrayAdapter<String>

}
