/*
 * Drives the app's tracker settings screens under Robolectric against the server that Host holds.
 * The tests both seed that server's trackers, devices and accounts maps and read them back. Each
 * test takes a fresh account from Host.account and builds home through open or Host.home. It then
 * opens a settings row, acts on its widgets, and checks both the server's stored settings and what
 * the screen shows once the app has reloaded the tracker. Queued main-looper work runs only when
 * idle() or one of Host's waits lets it, so clicks go through View.click, which idles after each
 * one. Several tests end by acting and then leaving before the answer is handled, calling
 * Host.quiet before asserting, and the last test checks TrackerInformation parsing and the
 * SafeZonesFragment scale directly.
 */
package com.weldalia.mykispot

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.weldalia.mykispot.activities.HomeActivity
import com.weldalia.mykispot.fragments.SafeZonesFragment
import com.weldalia.mykispot.models.TrackerInformation
import com.weldalia.standin.Device
import com.weldalia.standin.Tracker
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Tracker settings jobs T1-T13 and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class TrackerSettingsJobsTest {
    /**
     * A getter, so each use reads the application of the current test's Robolectric environment.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Set by open or directly in t9; reading it before either has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var home: HomeActivity
    private val server get() = Host.server
    /**
     * A getter, so after t9 swaps home for a second account it returns the new activity's fragment
     * manager.
     */
    private val fm get() = home.supportFragmentManager

    /** Robolectric reports every setSelection as a choice (an endless reload on home); a real spinner reports changes only. */
    @After
    fun leave() = Host.close()

    /**
     * Runs every task already queued on the main looper; without it, queued click work, fragment
     * transactions and handled answers would not take effect before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /** Takes the answers (and 3 s reload retries) still on their way here, not in the next test. */
    private fun str(id: Int) = ctx.getString(id)
    /**
     * Clicks the child view with that id, then idles so the click's queued work has run; returns
     * performClick's Boolean.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads several TextViews in the order of the ids, so one list compare checks them all.
     */
    private fun View.texts(vararg ids: Int) = ids.map { text(it) }
    /**
     * Reads isSelected, not isChecked; the tests use it for the mute buttons and the alarm day
     * markers.
     */
    private fun View.on(id: Int) = findViewById<View>(id).isSelected
    private fun View.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    /**
     * Waits until the latest toast carries that string, then resets the toast record so a later
     * toast() call cannot pass on this same toast.
     */
    private fun toast(id: Int) { Host.waitFor(str(id)) { ShadowToast.getTextOfLatestToast() == str(id) }; ShadowToast.reset() }
    /**
     * The settings map the server keeps for that tracker; the !! throws once the tracker is
     * deleted.
     */
    private fun settings(id: String) = server.trackers[id]!!.settings

    /** A second tracker on [user]'s account, reporting as the seed's tracker. */
    private fun second(user: String, id: String = "9${System.nanoTime() % 1_000_000_000L}".padEnd(10, '0')): String {
        // The nickname and phone given here are what t1 reads back. With the default id, a
        // nanoTime remainder of 12345 gives "912345", padded to "9123450000".
        server.trackers[id] = Tracker(user, "Second", "00359888000999", "pet")
        // Uses the device that server.device returns for the seed's "1234567890", so this tracker
        // reports as the seed's does.
        server.devices[id] = server.device("1234567890")
        // Lists the tracker on the account, which t13 checks shrinking back after a deletion.
        server.accounts[user]!!.trackers += id
        return id
    }

    /** Home as [user], settings tab, tracker settings row; returns the tracker settings fragment. */
    private fun open(user: String): Fragment {
        // Empties the stored selectedTrackID before home is built, so no earlier selection is
        // stored when home starts.
        MyPreferences().putString(ctx, "selectedTrackID", "")
        // Clears recorded toasts so that toast() sees only toasts from this screen.
        ShadowToast.reset()
        home = Host.home(user)
        // Choosing the settings item and then idling puts the "settings" fragment in place for the
        // next line.
        home.findViewById<BottomNavigationView>(R.id.bttm_nav).selectedItemId = R.id.settingsFragmentNavigation
        idle()
        // The !! and requireView throw if the settings fragment is not shown.
        fm.findFragmentByTag("settings")!!.requireView().click(R.id.llTrackerSettings)
        return ts()
    }

    /**
     * Throws when the screen is closed, so tests that expect it gone call findFragmentByTag
     * directly.
     */
    private fun ts() = fm.findFragmentByTag("trackerSettingsFullScreen")!!
    /**
     * The settings rows open child fragments of the tracker settings fragment, so they are looked
     * up in its childFragmentManager, not in home's.
     */
    private fun child(tag: String) = ts().childFragmentManager.findFragmentByTag(tag)!!.requireView()
    /**
     * Clicks a row on the tracker settings screen, which idles, and returns the view of the child
     * fragment that the row opened under tag.
     */
    private fun row(row: Int, tag: String) = ts().requireView().click(row).let { child(tag) }

    /** Waits until the tracker reload has made a fresh tracker settings screen. */
    private fun reloaded(old: Fragment) = Host.waitFor("tracker settings made again") { fm.findFragmentByTag("trackerSettingsFullScreen").let { it != null && it !== old && it.isResumed } }

    /**
     * Shows the first tracker's IMEI, name and phone, then checks that choosing the second tracker
     * in the screen's own spinner remakes the screen with the second tracker's details.
     */
    @Test
    fun t1_trackerDetailsShownAndSwitched() {
        val (user, id) = Host.account()
        val id2 = second(user)
        val t = open(user).requireView()
        val details = intArrayOf(R.id.tvImeiOfTracker, R.id.etNameOfTrackerInTrackerSettings, R.id.etPhoneNumberInTrackerSettings)
        // The IMEI field shows the tracker id, and the seed's phone is "00359888000222".
        assertEquals(listOf(id, server.trackers[id]!!.nickname, "00359888000222"), t.texts(*details))
        // Kept so that reloaded can tell the remade fragment from this one by identity.
        val old = ts()
        t.findViewById<Spinner>(R.id.spinnerInTrackerSettings).setSelection(1)
        idle()
        reloaded(old)
        // The views must come from the new fragment; t still holds the old screen's views.
        val again = ts().requireView()
        assertEquals(listOf(id2, "Second", "00359888000999"), again.texts(*details))
    }

    /**
     * Checks that Back saves a typed name and phone. It also checks that a save whose answer
     * arrives after the screen closed still stores the name.
     */
    @Test
    fun t2_renameAndPhoneSavedOnBack() {
        val (user, id) = Host.account()
        val t = open(user).requireView()
        t.type(R.id.etNameOfTrackerInTrackerSettings, "Rex")
        t.type(R.id.etPhoneNumberInTrackerSettings, "00359888777666")
        // Back saves and closes; the wait holds until the fragment has left the manager before the
        // server is read.
        t.click(R.id.backButtonInTrackerSettings)
        Host.waitFor("the screen closed") { fm.findFragmentByTag("trackerSettingsFullScreen") == null }
        assertEquals("Rex" to "00359888777666", server.trackers[id]!!.nickname to server.trackers[id]!!.phone)
        // The refresh after the screen is gone reloads home's tracker list with the new name.
        Host.waitFor("home shows the new name") { home.findViewById<Spinner>(R.id.spinnerForTrackersNames).selectedItem == "Rex" }
        // With the screen gone, home's bottom navigation is visible again.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.bttm_nav).visibility)
        // Back before the save's answer: the answer comes to a closed screen, and the name is saved all the same.
        fm.findFragmentByTag("settings")!!.requireView().click(R.id.llTrackerSettings)
        val again = ts().requireView()
        again.type(R.id.etNameOfTrackerInTrackerSettings, "Max")
        // No idle between this click and home's Back, so the fragment is popped before the looper
        // handles the save's answer.
        again.findViewById<View>(R.id.backButtonInTrackerSettings).performClick()
        home.onBackPressed()
        fm.executePendingTransactions()
        Host.quiet()
        assertEquals("Max", server.trackers[id]!!.nickname)
    }

    /**
     * Checks that a cropped picture is stored as a non-empty file and replaces the shown image.
     */
    @Test
    fun t3_pictureCroppedFromTrackerSettings() {
        val (user, id) = Host.account()
        val image = open(user).requireView().findViewById<ImageView>(R.id.imageInTrackerSettings)
        val before = image.drawable
        // Tapping the picture starts the flow that Host.cropPicture then completes on home.
        image.performClick()
        Host.cropPicture(home)
        // The file's path is kept in preferences under "profile_image_path" followed by the
        // tracker id.
        val kept = MyPreferences().getString(ctx, "profile_image_path$id", "")!!
        assertTrue(File(kept).length() > 0)
        // assertNotSame compares identity, so a new drawable object must have been set.
        assertNotSame(before, image.drawable)
    }

    /**
     * Sends each personalize choice, checks what the server stores and what the remade screen
     * shows, then sends choices and leaves before their answers.
     */
    @Test
    fun t4_personalizeSendsAndShowsTheChoices() {
        val (user, id) = Host.account()
        val old = open(user)
        val p = row(R.id.llPersonalize, "personalize")
        p.click(R.id.radioButtonTwinkle)
        // The condition also needs radioButtonClassic enabled, so the wait also covers the screen
        // accepting choices again; twinkle is stored as ringtone "2".
        Host.waitFor("ringtone") { settings(id)["ringtone"] == "2" && p.findViewById<View>(R.id.radioButtonClassic).isEnabled }
        p.click(R.id.ibMuteInPersonalize)
        toast(R.string.sound_mode_set)
        // Mute is stored as profile "4", the same value t9's mute button stores for a safe zone.
        assertEquals("4", settings(id)["profile"])
        for ((bar, key) in listOf(R.id.seekBarVolumeInPersonalize to "volume_ring", R.id.seekBarCallVolumeInPersonalize to "volume_call")) {
            val sb = p.findViewById<SeekBar>(bar)
            sb.progress = 3
            // Setting progress from code does not call onStopTrackingTouch, and the value reaches
            // the server only after it, so the shadow's listener is called by hand.
            shadowOf(sb).onSeekBarChangeListener.onStopTrackingTouch(sb)
            // Progress 3 is stored as "4", one more than the bar's progress; the remade screen
            // shows 3 again.
            Host.waitFor(key) { settings(id)[key] == "4" }
        }
        p.click(R.id.switchLightPermanentlyInPersonalize)
        toast(R.string.turn_off_led_permanently_description)
        // Turning the LED switch on stores led "0" and shows its description string as the toast.
        assertEquals("0", settings(id)["led"])
        p.click(R.id.switchShowPanelForCallSettings)
        assertEquals(View.GONE, p.findViewById<View>(R.id.rlCallSettingsPanel).visibility)
        // INVISIBLE, unlike GONE, keeps the call button's space in home's layout.
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.ibCallTracker).visibility)
        p.click(R.id.backButtonInPersonalize)
        // Back from personalize makes tracker settings load again, and old is the fragment open
        // returned.
        reloaded(old)
        val shown = row(R.id.llPersonalize, "personalize")
        assertTrue(shown.findViewById<RadioButton>(R.id.radioButtonTwinkle).isChecked && shown.on(R.id.ibMuteInPersonalize))
        assertEquals(listOf(3, 3), listOf(R.id.seekBarVolumeInPersonalize, R.id.seekBarCallVolumeInPersonalize).map { shown.findViewById<SeekBar>(it).progress })
        assertFalse(shown.findViewById<Switch>(R.id.switchLightPermanentlyInPersonalize).isChecked || shown.findViewById<Switch>(R.id.switchShowPanelForCallSettings).isChecked)
        MyPreferences().putBoolean(ctx, "areTheyVisible", true)
        // Ringtone, profile and volume sent, then Back before their answers: they come to a closed screen.
        shown.findViewById<View>(R.id.radioButtonClassic).performClick()
        shown.findViewById<View>(R.id.ibSoundOnlyInPersonalize).performClick()
        // Calls onStopTrackingTouch at the current progress of 3, so the volume is sent again.
        shown.findViewById<SeekBar>(R.id.seekBarVolumeInPersonalize).let { shadowOf(it).onSeekBarChangeListener.onStopTrackingTouch(it) }
        shown.findViewById<View>(R.id.backButtonInPersonalize).performClick()
        ts().childFragmentManager.executePendingTransactions()
        Host.quiet()
        // Classic is stored as ringtone "0" and sound-only as profile "2", even though the screen
        // closed first.
        assertEquals("0" to "2", settings(id)["ringtone"] to settings(id)["profile"])
    }

    /**
     * The DND screen lives in home's fragment manager under "dndTag", not as a child of tracker
     * settings.
     */
    private fun dnd() = fm.findFragmentByTag("dndTag")!!.requireView()

    /**
     * Sets a DND period and checks the sent string, the reloaded tracker and the reopened pickers.
     * It then switches DND off, and finally saves and leaves before the answer.
     */
    @Test
    fun t5_doNotDisturbPeriodOnAndOff() {
        val (user, id) = Host.account()
        open(user).requireView().click(R.id.llDndMode)
        val d = dnd()
        assertFalse(d.findViewById<Switch>(R.id.switchActivateZoneInDND).isChecked)
        // Pickers take 24-hour values, so hour 22 is ten at night.
        d.findViewById<TimePicker>(R.id.timePickerFrom).apply { hour = 7; minute = 5 }
        d.findViewById<TimePicker>(R.id.timePickerTo).apply { hour = 22; minute = 30 }
        d.click(R.id.switchActivateZoneInDND)
        d.click(R.id.buttonSaveInDND)
        toast(R.string.command_sent)
        // Only the first of four periods comes from the pickers, zero-padded: 7 and 5 become
        // "07:05", and the other three stay "00:00-00:00".
        assertEquals("07:05-22:30,00:00-00:00,00:00-00:00,00:00-00:00", settings(id)["silencetime"])
        // The reload after saving updates TrackerInformationHandler.selectedTracker, which reads
        // as DND on once the first period is non-zero.
        Host.waitFor("tracker reloaded") { TrackerInformationHandler.selectedTracker.isDNDOn() }
        ts().requireView().click(R.id.llDndMode)
        val again = dnd()
        assertEquals(listOf(7, 5, 22, 30), again.findViewById<TimePicker>(R.id.timePickerFrom).let { listOf(it.hour, it.minute) } +
            again.findViewById<TimePicker>(R.id.timePickerTo).let { listOf(it.hour, it.minute) })
        again.click(R.id.switchActivateZoneInDND)
        again.click(R.id.buttonSaveInDND)
        toast(R.string.command_sent)
        // All four periods zero is what trackerDataRules shows isDNDOn reads as off.
        assertEquals("00:00-00:00,00:00-00:00,00:00-00:00,00:00-00:00", settings(id)["silencetime"])
        // Saved, then Back before the answer: it comes to a closed screen.
        Host.quiet()
        ts().requireView().click(R.id.llDndMode)
        dnd().findViewById<View>(R.id.buttonSaveInDND).performClick()
        dnd().findViewById<View>(R.id.backButtonInDND).performClick()
        fm.executePendingTransactions()
        Host.quiet()
        // After the late answer, no DND screen is left in home's manager.
        assertEquals(null, fm.findFragmentByTag("dndTag"))
    }

    /** The alarm list once the reloads have settled (each reload makes the list again). */
    private fun alarms(): View {
        // Host.quiet comes first because each reload makes the list fragment again, and a view
        // from a replaced fragment would be stale.
        Host.quiet()
        Host.waitFor("the alarm list") { fm.findFragmentByTag("alarmListTag")?.isResumed == true }
        return fm.findFragmentByTag("alarmListTag")!!.requireView()
    }

    /**
     * Sets alarm 1's time and days, then switches alarms 1 and 3 on, checking the remind string
     * after each step.
     */
    @Test
    fun t6_alarmsSwitchedAndSet() {
        val (user, id) = Host.account("sos")
        open(user)
        row(R.id.llPersonalize, "personalize").click(R.id.llAlarmsInPersonalize)
        val list = alarms()
        list.click(R.id.llAlarm1)
        val set = fm.findFragmentByTag("alarmSetTag")!!.requireView()
        set.click(R.id.buttonSaveInAlarms)
        // Saving with no repeat day is refused with this toast.
        toast(R.string.alarm_empty_repeat_days)
        set.findViewById<TimePicker>(R.id.timePickerAlarm).apply { hour = 7; minute = 30 }
        set.click(R.id.monInAlarms)
        set.click(R.id.satInAlarms)
        set.click(R.id.buttonSaveInAlarms)
        // The seven digits run day7, day1 … day6, as the check below shows, so Monday and Saturday
        // give "0100001"; the second field is 0 while the alarm is off.
        Host.waitFor("alarm 1 set") { settings(id)["remind"] == "07:30-0-3-0100001,00:00-0-3-0000000,00:00-0-3-0000000" }
        val shown = alarms()
        assertEquals("07:30", shown.text(R.id.tvAlarm1Time))
        assertEquals(listOf(false, true, false, false, false, false, true), listOf(R.id.day7Alarm1, R.id.day1Alarm1, R.id.day2Alarm1,
            R.id.day3Alarm1, R.id.day4Alarm1, R.id.day5Alarm1, R.id.day6Alarm1).map { shown.on(it) })
        // Switching alarm 1 on changes its second field to 1; the wait also needs the app's own
        // copy of alarm 1 to be active.
        shown.click(R.id.switchAlarm1)
        // Switch 3 sends the app's own copy of alarm 1, which takes the new state from the switch's answer.
        Host.waitFor("alarm 1 on") { settings(id)["remind"] == "07:30-1-3-0100001,00:00-0-3-0000000,00:00-0-3-0000000" && TrackerInformationHandler.selectedTracker.alarm1?.isActive() == true }
        // A fresh alarms() view is needed because the reload after switch 1 replaced the list
        // fragment.
        alarms().click(R.id.switchAlarm3)
        Host.waitFor("alarm 3 on, alarm 1 kept on") { settings(id)["remind"] == "07:30-1-3-0100001,00:00-0-3-0000000,00:00-1-3-0000000" }
    }

    /**
     * Each SOS and whitelist entry is an included layout that shares its inner ids, so the field
     * is found inside its outer box.
     */
    private fun slot(v: View, box: Int, field: Int) = v.findViewById<View>(box).findViewById<EditText>(field)

    /**
     * Types and picks SOS and whitelist numbers, saves them, and checks the stored keys and the
     * reopened screen. It then checks a save left before its answers and the failure toasts with
     * no reachable server.
     */
    @Test
    fun t7_sosAndWhitelistTypedOrPickedThenShown() {
        val (user, id) = Host.account()
        open(user)
        val s = row(R.id.llSosNumbersOfTracker, "sosWhitelistTag")
        slot(s, R.id.sosNumberEdit1, R.id.etSosEditNumber).setText("00359888111222")
        slot(s, R.id.whitelistNumberEdit7, R.id.etWhitelistEditNumber).setText("00359888333444")
        // Host.phonebook prepares the contact that the pick result below points at.
        Host.phonebook()
        s.findViewById<View>(R.id.whitelistNumberEdit2).findViewById<View>(R.id.ivPhonebookInWhitelistEdit).performClick()
        // The phonebook icon starts a pick activity for result; the test takes that intent and
        // feeds back a result carrying the contact's data URI.
        val pick = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
        assertEquals("00359888123456", slot(s, R.id.whitelistNumberEdit2, R.id.etWhitelistEditNumber).text.toString())
        s.click(R.id.buttonSaveSosWhiteList)
        toast(R.string.changes_done)
        // Each SOS number has its own key, while whitelist entries are stored five per key,
        // comma-joined: entry 2 is position 1 of whitelist_1, and entry 7 is position 1 of
        // whitelist_2, giving ",00359888333444,,,".
        assertEquals(listOf("00359888111222", ",00359888123456,,,", ",00359888333444,,,"),
            listOf(settings(id)["sos_phone_1"], settings(id)["whitelist_1"], settings(id)["whitelist_2"]))
        s.click(R.id.backButtonInSosWhitelist)
        val shown = row(R.id.llSosNumbersOfTracker, "sosWhitelistTag")
        assertEquals(listOf("00359888111222", "00359888123456", "00359888333444"), listOf(slot(shown, R.id.sosNumberEdit1, R.id.etSosEditNumber),
            slot(shown, R.id.whitelistNumberEdit2, R.id.etWhitelistEditNumber), slot(shown, R.id.whitelistNumberEdit7, R.id.etWhitelistEditNumber)).map { it.text.toString() })
        // Saved, then Back before the answers: the reload after them comes to a closed screen.
        slot(shown, R.id.sosNumberEdit2, R.id.etSosEditNumber).setText("00359888555666")
        shown.findViewById<View>(R.id.buttonSaveSosWhiteList).performClick()
        shown.findViewById<View>(R.id.backButtonInSosWhitelist).performClick()
        ts().childFragmentManager.executePendingTransactions()
        Host.quiet()
        assertEquals("00359888555666", settings(id)["sos_phone_2"])
        // With no network each failed save, an SOS number's and a whitelist's, is told.
        val off = row(R.id.llSosNumbersOfTracker, "sosWhitelistTag")
        slot(off, R.id.sosNumberEdit3, R.id.etSosEditNumber).setText("00359888999000")
        slot(off, R.id.whitelistNumberEdit6, R.id.etWhitelistEditNumber).setText("00359888777888")
        ShadowToast.reset()
        try {
            // Points the app's API at a loopback port the test expects no answer from, so both
            // saves fail; the finally block restores the address even if the wait times out.
            System.setProperty("mykispot.api.url", "http://127.0.0.1:1/api/")
            off.click(R.id.buttonSaveSosWhiteList)
            Host.waitFor("both failures told") { ShadowToast.shownToastCount() == 2 }
        } finally { server.pointAppHere() }
        // Both failures use problem_sending_command, so the latest toast carries it.
        assertEquals(str(R.string.problem_sending_command), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Changes the mode from pet to sos and checks the reloaded tracker. It then sends pet and
     * cancels before the answer, which the server still stores.
     */
    @Test
    fun t8_deviceModeChanged() {
        val (user, id) = Host.account("pet")
        open(user)
        val m = row(R.id.llDeviceMode, "deviceModeFromSettings")
        // The account was made in pet mode, so the pet radio starts checked.
        assertTrue(m.findViewById<RadioButton>(R.id.radioButtonPetInDeviceModeFromSettings).isChecked)
        m.click(R.id.rlSOSInDeviceModeFromSettings)
        m.click(R.id.buttonOkInDeviceModeFromSettings)
        Host.waitFor("mode sent and the tracker reloaded") { TrackerInformationHandler.selectedTracker.mode == "sos" }
        assertEquals("sos", server.trackers[id]!!.mode)
        // OK, then Cancel before the answer: it comes to a closed screen.
        Host.quiet()
        val again = row(R.id.llDeviceMode, "deviceModeFromSettings")
        // PET, OK and Cancel are clicked with no idle between them, so the dialog is gone before
        // the answer is handled.
        for (b in listOf(R.id.rlPETInDeviceModeFromSettings, R.id.buttonOkInDeviceModeFromSettings, R.id.buttonCancelInDeviceModeFromSettings)) again.findViewById<View>(b).performClick()
        ts().childFragmentManager.executePendingTransactions()
        Host.quiet()
        assertEquals("pet", server.trackers[id]!!.mode)
    }

    /**
     * Places, saves and draws a safe zone, reopens and resaves it, leaves a save before its
     * answer, and checks an asset tracker's top radius.
     */
    @Test
    fun t9_safeZonePlacedSavedAndDrawn() {
        val (user, id) = Host.account()
        ShadowToast.reset()
        home = Host.home(user)
        fun zones(): Pair<View, SafeZonesFragment> {
            // The sheet's buttons work once home has shown the tracker.
            Host.waitFor("the safe zones") { home.findViewById<View>(R.id.ibManageSafeZones).performClick(); idle(); fm.findFragmentByTag("safezones") != null }
            val f = fm.findFragmentByTag("safezones") as SafeZonesFragment
            return f.requireView() to f
        }
        val (z, f) = zones()
        val map = (f.childFragmentManager.findFragmentById(R.id.safeZoneMap) as SupportMapFragment).map!!
        // A new zone starts at 150 m, shown, drawn and stored alike.
        assertEquals("150m", z.text(R.id.tvRadiusText))
        assertEquals(listOf(150.0), map.circles.map { it.radius })
        assertEquals(str(R.string.safe_zone1), z.text(R.id.etNameOfSafeZone))
        z.type(R.id.etNameOfSafeZone, "Park")
        z.findViewById<Switch>(R.id.switchActivateSafeZone).isChecked = true
        // Progress 40 gives 50 + (40 / 21.618)^3 / 100 × 5001 ≈ 50 + 6.335 / 100 × 5001 ≈ 366.8 m,
        // by the formula on the next lines.
        z.findViewById<SeekBar>(R.id.seekBarRadius).progress = 40
        // The zone's centre is taken from the camera target, so lat 42.7 and lon 23.32 are stored.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(42.7, 23.32), 15f))
        z.click(R.id.ibMute)
        z.click(R.id.buttonSaveSafeZones)
        toast(R.string.save_zone_saved)
        val saved = JSONObject(settings(id)["safe_zone_1"]!!)
        val meters = 50 + Math.pow(40 / 21.618, 3.0) / 100 * 5001
        assertEquals(listOf("Park", 42.7, 23.32, 1, 4), listOf(saved["name"], saved["lat"], saved["lon"], saved["active"], saved["profile"]))
        // The radius is stored in kilometres, about 0.3668 here.
        assertEquals(meters / 1000, saved.getDouble("radius"), 1e-9)
        val main = (fm.findFragmentByTag("mainMap")!!.childFragmentManager.findFragmentById(R.id.mapMain) as SupportMapFragment).map!!
        Host.waitFor("the zone on the map") { main.circles.any { it.center == LatLng(42.7, 23.32) && Math.abs(it.radius - meters) < 0.01 } }
        // Opened again it shows the zone, and saving it untouched keeps its sound profile.
        val (again, _) = zones()
        idle()
        // The radius text shows whole metres truncated, so 366.8 m reads "366m".
        assertEquals(listOf("Park", "${meters.toInt()}m"), again.texts(R.id.etNameOfSafeZone, R.id.tvRadiusText))
        assertTrue(again.on(R.id.ibMute))
        again.click(R.id.buttonSaveSafeZones)
        toast(R.string.save_zone_saved)
        // Saving the reopened zone untouched keeps the muted profile at 4.
        assertEquals(4, JSONObject(settings(id)["safe_zone_1"]!!)["profile"])
        // Closed before the answer, the screen takes the late answer quietly.
        zones().first.findViewById<View>(R.id.buttonSaveSafeZones).performClick()
        home.onBackPressed()
        Host.quiet()
        // An asset tracker's zone dragged to the bar's top is 10000 m, shown and saved alike.
        val (user2, id2) = Host.account("asset")
        // nextStartedActivityForResult removes each intent it returns, so the loop empties the
        // queue.
        while (shadowOf(home).nextStartedActivityForResult != null) Unit // the first home's intents, not the next terms check
        home = Host.home(user2)
        val (asset, _) = zones()
        // For an asset tracker the bar's top of 100 reads 10000 m, while the formula above gives
        // about 5000 m at 100, so this mode uses another scale.
        asset.findViewById<SeekBar>(R.id.seekBarRadius).progress = 100
        assertEquals("10000m", asset.text(R.id.tvRadiusText))
        ShadowToast.reset() // the closed screen's answer may have come before Back, with its own toast
        asset.click(R.id.buttonSaveSafeZones)
        toast(R.string.save_zone_saved)
        // 10000 m is stored as 10.0 km.
        assertEquals(10.0, JSONObject(settings(id2)["safe_zone_1"]!!).getDouble("radius"), 1e-9)
    }

    /** Opens [row]'s dialog, refuses a wrong password, confirms with the right one (Done on the keyboard when [done]). */
    private fun confirm(row: Int, tag: String, field: Int, ok: Int, done: Boolean = false) {
        val d = row(row, tag)
        d.type(field, "Wrong1!")
        d.click(ok)
        // A wrong password is told by toast, and the dialog stays added.
        toast(R.string.incorrect_pass)
        assertTrue(ts().childFragmentManager.findFragmentByTag(tag)!!.isAdded)
        d.type(field, "Abc12!x")
        // With done, the keyboard's Done action confirms as OK does; there is no idle after it, so
        // the caller's toast() waits for the answer.
        if (done) d.findViewById<EditText>(field).onEditorAction(EditorInfo.IME_ACTION_DONE) else d.click(ok)
    }

    /**
     * Restart is sent to the server as the command "reset".
     */
    @Test
    fun t10_restartAfterPasswordConfirm() {
        val (user, id) = Host.account()
        open(user)
        confirm(R.id.llRestart, "restartTrackerTag", R.id.etPasswordForRestartTracker, R.id.buttonOkRestartTracker, done = true)
        toast(R.string.tracker_restarting)
        assertEquals(listOf("reset"), server.trackers[id]!!.commands)
    }

    @Test
    fun t11_factoryResetAfterPasswordConfirm() {
        val (user, id) = Host.account()
        open(user)
        // A factory reset is sent as "factory", and the dialog then closes.
        confirm(R.id.llFullReset, "resetTrackerFragment", R.id.etPasswordForResetTracker, R.id.buttonResetTracker)
        toast(R.string.tracker_reseted)
        assertEquals(listOf("factory"), server.trackers[id]!!.commands)
        Host.waitFor("the dialog closed") { ts().childFragmentManager.findFragmentByTag("resetTrackerFragment") == null }
    }

    @Test
    fun t12_turnOffAfterPasswordConfirm() {
        val (user, id) = Host.account()
        // Its own device, so turning it off leaves the seed's device on for other tests.
        server.devices[id] = Device(positions = server.device("1234567890").positions)
        open(user)
        confirm(R.id.llTurnOFF, "turnOffTrackerTag", R.id.etPasswordForTurnOffTracker, R.id.buttonOkTurnOffTracker)
        toast(R.string.tracker_powering_off)
        assertEquals(listOf("poweroff"), server.trackers[id]!!.commands)
    }

    @Test
    fun t13_deleteTrackerAfterPasswordConfirm() {
        val (user, id) = Host.account()
        val id2 = second(user, "1${System.nanoTime() % 1_000_000_000L}".padEnd(10, '0'))
        open(user)
        confirm(R.id.llDeleteTracker, "deleteTrackerFragment", R.id.etPasswordForDeleteTracker, R.id.buttonOkDeleteTracker)
        toast(R.string.tracker_deleted)
        assertEquals(listOf(id2), server.accounts[user]!!.trackers)
        assertFalse(id in server.trackers)
        val spinner = home.findViewById<Spinner>(R.id.spinnerForTrackersNames)
        // Home's spinner keeps one name and selects the remaining tracker.
        Host.waitFor("the spinner without it") { spinner.adapter.count == 1 && spinner.selectedItem == "Second" }
        assertEquals(null, fm.findFragmentByTag("trackerSettingsFullScreen"))
    }

    /**
     * Sends restart, factory reset, turn-off and delete, cancelling each dialog before its answer,
     * and checks that the answers leave no child screen behind.
     */
    @Test
    fun t10_t13_answersAfterTheDialogClosedDoNothing() {
        val (user, id) = Host.account()
        server.devices[id] = Device(positions = server.device("1234567890").positions)
        second(user, "1${System.nanoTime() % 1_000_000_000L}".padEnd(10, '0'))
        open(user)
        Host.quiet()
        // Types the accepted password and clicks OK, then Cancel, with no idle between them, so
        // the dialog is gone before the command's answer is handled.
        fun leave(row: Int, tag: String, field: Int, ok: Int, cancel: Int) {
            val d = row(row, tag)
            d.type(field, "Abc12!x")
            d.findViewById<View>(ok).performClick()
            d.findViewById<View>(cancel).performClick()
            ts().childFragmentManager.executePendingTransactions()
        }
        leave(R.id.llRestart, "restartTrackerTag", R.id.etPasswordForRestartTracker, R.id.buttonOkRestartTracker, R.id.buttonCancelRestartTracker)
        leave(R.id.llFullReset, "resetTrackerFragment", R.id.etPasswordForResetTracker, R.id.buttonResetTracker, R.id.buttonCancelResetTracker)
        leave(R.id.llTurnOFF, "turnOffTrackerTag", R.id.etPasswordForTurnOffTracker, R.id.buttonOkTurnOffTracker, R.id.buttonCancelTurnOffTracker)
        // The commands arrive in the order of the three calls above.
        Host.waitFor("three commands") { server.trackers[id]!!.commands == listOf("reset", "factory", "poweroff") }
        // Deletion comes last, since after it the tracker is gone from the server.
        leave(R.id.llDeleteTracker, "deleteTrackerFragment", R.id.etPasswordForDeleteTracker, R.id.buttonOkDeleteTracker, R.id.buttonCancelDeleteTracker)
        Host.waitFor("the deletion") { id !in server.trackers }
        Host.quiet()
        assertTrue(ts().childFragmentManager.fragments.isEmpty())
    }

    /**
     * Checks that the only tracker cannot be deleted and that a turn-off for an offline tracker is
     * refused, sending nothing.
     */
    @Test
    fun commandRules_lastTrackerKeptAndOfflineTrackerRefused() {
        // The account is made with device "3456789012", which the app treats as offline, as the
        // tracker_isnt_online toast below shows.
        val (user, id) = Host.account(device = "3456789012")
        val t = open(user).requireView()
        // With one tracker, Delete shows an AlertDialog instead of the password fragment.
        t.click(R.id.llDeleteTracker)
        assertEquals(str(R.string.cant_delete_last_tracker),
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(null, ts().childFragmentManager.findFragmentByTag("deleteTrackerFragment"))
        confirm(R.id.llTurnOFF, "turnOffTrackerTag", R.id.etPasswordForTurnOffTracker, R.id.buttonOkTurnOffTracker)
        toast(R.string.tracker_isnt_online)
        assertEquals(listOf<String>(), server.trackers[id]!!.commands)
        assertTrue(user in server.accounts && id in server.trackers)
    }

    @Test
    fun trackerDataRules_alarmsDndWhitelistAndZones() {
        val t = TrackerInformation("1", "a")
        t.setAlarmString("07:30-1-3-0100001,22:05-0-3-1111111,00:00-0-3-0000000")
        // A one-alarm string updates alarm 1 only; alarms 2 and 3 keep "22:05" and "00:00" from
        // the first call.
        t.setAlarmString("07:30-1-3-0100001")
        assertEquals(listOf("07:30", "22:05", "00:00"), listOf(t.alarm1!!.time, t.alarm2!!.time, t.alarm3!!.time))
        assertEquals(listOf(true, false, false), listOf(t.alarm1!!.isActive, t.alarm2!!.isActive, t.alarm3!!.isActive))
        assertEquals(listOf(false, true, false, false, false, false, true), t.alarm1!!.isSetForDayArray())
        // A fresh TrackerInformation already reads as DND on; only four all-zero periods read as
        // off.
        assertTrue(t.isDNDOn())
        t.setDNDHours("00:00-00:00,00:00-00:00,00:00-00:00,00:00-00:00")
        assertFalse(t.isDNDOn())
        t.setDNDHours("07:05-22:30,00:00-00:00,00:00-00:00,00:00-00:00")
        assertTrue(t.isDNDOn())
        assertEquals(listOf("", "", "", "", ""), t.whitelistFirstFive.toList())
        // The comma string fills the five entries by position, so an entry between two commas
        // lands in slot 2.
        t.setWhitelistFirstFiveString(",0035988,,,")
        assertEquals(listOf("", "0035988", "", "", ""), t.whitelistFirstFive.toList())
        t.setSafeZone1String("""{"lat":42.7,"lon":23.3,"radius":0.5,"active":1}""")
        // JSON without name or profile gets "Safe Zone" and profile 1, and a radius of 0.5 km
        // reads as 500 m.
        assertEquals(listOf("Safe Zone", 1, 500.0), t.safeZone1!!.let { listOf(it.name, it.profile, it.radiusDouble * 1000) })
        assertEquals(null, t.safeZone2)
        // The radius bar's progress for a stored radius lands within one step of it on the bar's cubic scale.
        val f = SafeZonesFragment()
        for (km in listOf(0.1, 0.5, 2.0, 5.0)) {
            // The check below needs p to be the floor of the inverse. For 0.5 km, p is 44, since
            // the curve gives about 471.7 m at 44 and 501.1 m at 45.
            val p = f.kilometersToProgress(km)
            fun m(p: Int) = 50 + Math.pow(p / 21.618, 3.0) / 100 * 5001
            assertTrue("$km km", m(p) <= km * 1000 + 1e-6 && km * 1000 < m(p + 1))
        }
        // 30 m is below the 50 m the bar gives at progress 0, so it maps to 0.
        assertEquals(0, f.kilometersToProgress(0.03))
        // Larger radii give a smaller zoom: 60 m gives 15.6, and 5000 m gives 11.
        assertEquals(listOf(15.6f, 15f, 13.5f, 11f), listOf(60.0, 150.0, 1000.0, 5000.0).map { f.zoomMapCameraWithSaveZoneRadius(it) })
    }
}
