/*
 * Opens HomeActivity for accounts made through Host and checks the home screen's work: the tracker
 * spinner, tab switching, the main map marker and its status icons, quick-settings controls per
 * tracker mode, commands sent from buttons, dialogs and sliders, the tooltip tour and back
 * handling. Tests open home through home(), which first empties the result-start queues of homes
 * this test already opened, then waits until the tracker spinner has an adapter and Host.quiet()
 * returns. Effects are checked on Host.server, whose trackers record each command string and
 * setting, and on the latest toast. reset() runs before every test because the show-all flag and
 * the selected tracker index are held by MainMapFragment and TrackerInformationHandler rather than
 * by any activity.
 */
package com.weldalia.mykispot

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.weldalia.mykispot.activities.ChooseFunctionalityActivity
import com.weldalia.mykispot.activities.HomeActivity
import com.weldalia.mykispot.fragments.MainMapFragment
import com.weldalia.standin.Tracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Homes opened by this test instance; home() drains each one's started-for-result queue before
     * opening the next.
     */
    private val opened = ArrayList<HomeActivity>()
    private val server get() = Host.server

    @Before fun reset() {
        MainMapFragment.isShowAllTrackersActivated = false
        TrackerInformationHandler.setNewSelectedTrackerIndex(0)
    }

    @After fun leave() = Host.close()

    private fun home(user: String): HomeActivity {
        // Each nextStartedActivityForResult call pops one entry, so the loop simply empties the
        // queue.
        opened.forEach { while (shadowOf(it).nextStartedActivityForResult != null) Unit }
        return Host.home(user).also { h -> home2(h) }
    }
    private fun home2(h: HomeActivity) {
        opened += h
        // Home counts as ready once the tracker spinner has an adapter; Host.quiet() then lets the
        // remaining first-load requests settle.
        Host.waitFor("the home screen") { h.v<Spinner>(R.id.spinnerForTrackersNames).adapter != null }
        Host.quiet()
    }
    private fun open(mode: String = "pet", device: String = "1234567890"): Pair<HomeActivity, String> {
        val (user, id) = Host.account(mode, device)
        return home(user) to id
    }
    private fun addTracker(user: String, mode: String, device: String): String {
        // Id made from System.nanoTime() plus 9_000_000_000, so ids made within one run rarely
        // repeat.
        val id = (9_000_000_000L + System.nanoTime() % 900_000_000L).toString()
        // Registered on the server with the given device data and added to the user's tracker
        // list, so home loads it as the second tracker.
        server.trackers[id] = Tracker(user, "Second", "00359888000333", mode)
        server.devices[id] = server.device(device)
        server.accounts[user]!!.trackers += id
        return id
    }
    private fun s(res: Int) = app.getString(res)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun cmds(id: String) = server.trackers[id]!!.commands
    private fun <T : View> HomeActivity.v(id: Int): T = findViewById(id)
    /**
     * The main map comes from the mapMain child of mainMapFragment; map!! throws before the map is
     * set.
     */
    private fun HomeActivity.map(): GoogleMap = (mainMapFragment.childFragmentManager.findFragmentById(R.id.mapMain) as SupportMapFragment).map!!
    private fun HomeActivity.marked() = Host.waitFor("the marker") { map().markers.isNotEmpty() }
    private fun resId(b: ImageButton) = shadowOf(b.drawable).createdFromResId
    /**
     * Waits until the latest toast's text equals the string resource.
     */
    private fun waitToast(res: Int) = Host.waitFor(s(res)) { toast() == s(res) }

    @Test fun h1_homeLoadsTrackersIntoSpinner() {
        val (user, id) = Host.account()
        val id2 = addTracker(user, "asset", "2345678901")
        val h = home(user)
        val sp = h.v<Spinner>(R.id.spinnerForTrackersNames)
        // Entries are compared by their first word only: the two nicknames, then the show-all
        // entry.
        assertEquals(listOf("Tracker", "Second", s(R.string.show_all_devices)).map { it.substringBefore(" ") }, (0 until sp.count).map { (sp.getItemAtPosition(it) as String).substringBefore(" ") })
        assertEquals(0, sp.selectedItemPosition)
        // allTrackers keeps server order: the account's own tracker, then the added one.
        assertEquals(listOf(id, id2), TrackerInformationHandler.allTrackers.map { it.id })
        assertEquals(View.VISIBLE, h.v<View>(R.id.ibShowSpinner).visibility)
    }

    @Test fun h2_bottomNavigationSwitchesTabs() {
        val h = open().first
        val nav = h.v<BottomNavigationView>(R.id.bttm_nav)
        // Each navigation change is followed by a wait until that tab's fragment is no longer
        // hidden.
        nav.selectedItemId = R.id.historyMapFragmentNavigation; Host.waitFor("history") { !h.historyMapFragment.isHidden }
        assertTrue(h.mainMapFragment.isHidden)
        nav.selectedItemId = R.id.eventsFragmentNavigation; Host.waitFor("events") { !h.eventsFragment.isHidden }
        assertEquals(View.INVISIBLE, h.v<View>(R.id.standardBottomSheety).visibility)
        nav.selectedItemId = R.id.settingsFragmentNavigation; Host.waitFor("settings") { !h.settingsFragment.isHidden }
        assertEquals(View.VISIBLE, h.v<View>(R.id.SettingsBarInHome).visibility)
        assertEquals(View.INVISIBLE, h.v<View>(R.id.homeBarInHome).visibility)
        // On the settings tab the spinner holds one entry.
        assertEquals(1, h.v<Spinner>(R.id.spinnerForTrackersNames).count)
        nav.selectedItemId = R.id.mainMapFragmentNavigation; Host.waitFor("map") { !h.mainMapFragment.isHidden }
        assertTrue(h.settingsFragment.isHidden)
        assertEquals(View.VISIBLE, h.v<View>(R.id.standardBottomSheety).visibility)
        // Back on the map, it holds two: the tracker plus show-all.
        assertEquals(2, h.v<Spinner>(R.id.spinnerForTrackersNames).count)
    }

    @Test fun h3_choosingTrackerUpdatesEveryScreenAndShowAll() {
        val (user, _) = Host.account()
        val id2 = addTracker(user, "asset", "2345678901")
        val h = home(user)
        h.marked()
        val sp = h.v<Spinner>(R.id.spinnerForTrackersNames)
        // The listener is called directly with position 1, the added asset tracker.
        sp.onItemSelectedListener!!.onItemSelected(sp, null, 1, 1)
        // Asset mode shows the find button, and the marker at latitude 42.65 comes from the second
        // device's data.
        Host.waitFor("the second tracker") { h.v<View>(R.id.ibFindAssetButton).visibility == View.VISIBLE && h.map().markers.any { it.position.latitude == 42.65 } }
        // The choice is stored under selectedTrackID.
        assertEquals(id2, MyPreferences().getString(h, "selectedTrackID", ""))
        assertEquals(1, sp.selectedItemPosition)
        assertEquals(View.GONE, h.v<View>(R.id.buttonsHolderPet).visibility)
        // The events list empties for the asset tracker; a missing adapter counts as 0, since ?:
        // binds tighter than ==.
        Host.waitFor("no events") { h.eventsFragment.requireView().findViewById<RecyclerView>(R.id.listEvents).adapter?.itemCount ?: 0 == 0 }
        Host.quiet()
        // Position 2 is show-all: both trackers' markers appear, the flag turns on and the bottom
        // sheet hides.
        sp.onItemSelectedListener!!.onItemSelected(sp, null, 2, 2)
        Host.waitFor("both markers") { h.map().markers.size == 2 }
        assertEquals(true, MainMapFragment.isShowAllTrackersActivated)
        assertEquals(View.INVISIBLE, h.v<View>(R.id.standardBottomSheety).visibility)
        // Home closed before the answers of a show-all refresh: they do nothing.
        sp.onItemSelectedListener!!.onItemSelected(sp, null, 2, 2)
        Host.opened.first { it.get() === h }.close()
        Host.quiet()
    }

    @Test fun h4_mapShowsMarkerAndRefreshesIt() {
        // With this device's data the pin reads offline, with the empty-battery and satellite
        // icons.
        val (h, id) = open(device = "3456789012")
        h.marked()
        val mv = h.mainMapFragment.requireView()
        assertEquals(s(R.string.offline), mv.findViewById<TextView>(R.id.tvAbovePin).text.toString())
        assertEquals(R.drawable.icon_empty_battery, resId(mv.findViewById(R.id.batteryStatusTracker)))
        assertEquals(R.drawable.satellite_signal_icon, resId(mv.findViewById(R.id.connectionStatusTracker)))
        // Swapping the server's device data is picked up by the map's periodic refresh, with no
        // tap.
        server.devices[id] = server.device("2345678901")
        Host.waitFor("the periodic refresh") { h.map().markers.any { it.position.latitude == 42.65 } }
        assertEquals(View.INVISIBLE, mv.findViewById<View>(R.id.rlDialogCustomMarker).visibility)
        assertEquals(R.drawable.wifi_signal_icon, resId(mv.findViewById(R.id.connectionStatusTracker)))
        assertEquals(R.drawable.battery_three_stripes_icon, resId(mv.findViewById(R.id.batteryStatusTracker)))
        // The location permission granted from the system prompt turns on the my-location layer.
        val ask = shadowOf(h).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, ask.requestedPermissions.single())
        // The result is passed by hand, as if the user had granted the permission.
        h.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(h.map().isMyLocationEnabled)
    }

    @Test fun rules_batteryBandsAndSignalIcons() {
        val h = open().first
        h.marked()
        val mf = h.mainMapFragment
        val t = TrackerInformationHandler.selectedTracker
        val bat = mf.requireView().findViewById<ImageButton>(R.id.batteryStatusTracker)
        val (e, one, two, three, full) = listOf(R.drawable.icon_empty_battery, R.drawable.battery_one_stripe_icon,
            R.drawable.baterry_two_stripes_icon, R.drawable.battery_three_stripes_icon, R.drawable.battery_four_stripes_full_icon)
        // Battery bands: 0–10 empty, 11–25 one stripe, 26–50 two, 51–75 three, 76–100 full. Each
        // pair checks a band edge, and the battery string is the assertion message.
        listOf("0" to e, "10" to e, "11" to one, "25" to one, "26" to two, "50" to two, "51" to three, "75" to three, "76" to full, "100" to full)
            .forEach { (b, icon) -> t.battery = b; mf.updateBatteryStatus(); assertEquals(b, icon, resId(bat)) }
        assertEquals(View.GONE, mf.requireView().findViewById<View>(R.id.ibBatterySafeModeTop).visibility)
        // A batterySaveMode of "1" shows the top saver icon.
        t.batterySaveMode = "1"; mf.updateBatteryStatus()
        assertEquals(View.VISIBLE, mf.requireView().findViewById<View>(R.id.ibBatterySafeModeTop).visibility)
        // Signal type UD2 selects ic_group_1305.
        t.signalType = "UD2"; mf.updateSignalType()
        assertEquals(R.drawable.ic_group_1305, resId(mf.requireView().findViewById(R.id.connectionStatusTracker)))
    }

    @Test fun h5_realTimeTrackingStarts() {
        val (h, id) = open()
        // The button sends "rtt duration=10" and shows a progress indicator.
        h.mainMapFragment.requireView().findViewById<View>(R.id.ibRealTimeTrackingButton).performClick()
        waitToast(R.string.rtt_on)
        assertTrue(cmds(id).contains("rtt duration=10"))
        assertEquals(View.VISIBLE, h.mainMapFragment.requireView().findViewById<View>(R.id.progressRTT).visibility)
        // Home closed before the answer: the late answer does nothing.
        h.mainMapFragment.requireView().findViewById<View>(R.id.ibRealTimeTrackingButton).performClick()
        Host.opened.first { it.get() === h }.close()
        Host.quiet()
    }

    @Test fun h6_mapTypeFromSettingsAppliesToMaps() {
        val h = open().first
        h.v<BottomNavigationView>(R.id.bttm_nav).selectedItemId = R.id.settingsFragmentNavigation
        // Satellite chosen in settings applies to both maps at once, is stored under mapType, and
        // a new home starts with it.
        h.settingsFragment.requireView().findViewById<View>(R.id.ibSatelliteMapButton).performClick()
        val history = (h.historyMapFragment.childFragmentManager.findFragmentById(R.id.mapHistory) as SupportMapFragment).map!!
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, h.map().mapType)
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, history.mapType)
        assertEquals("satellite", MyPreferences().getString(app, "mapType", ""))
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, home(Host.account().first).map().mapType)
    }

    @Test fun h7_quickSettingsSheetShowsModeControls() {
        val h = open("asset").first
        // Asset mode hides the pet buttons, shows find and hides battery save.
        Host.waitFor("asset controls") { h.v<View>(R.id.buttonsHolderPet).visibility == View.GONE }
        assertEquals(View.VISIBLE, h.v<View>(R.id.ibFindAssetButton).visibility)
        assertEquals(View.GONE, h.v<View>(R.id.rlBatterySaveInQuickSettings).visibility)
    }

    @Test fun rules_sheetBranchesPerMode() {
        val h = open().first
        h.marked()
        // Visibilities of the given ids, in the order given.
        fun vis(vararg ids: Int) = ids.map { h.v<View>(it).visibility }
        val ids = intArrayOf(R.id.llCallsEnableForAsset, R.id.buttonsHolderPet, R.id.ibDNDButton, R.id.ibFindAssetButton,
            R.id.llAlarmInQuickSettings, R.id.rlBatterySaveInQuickSettings, R.id.rlFlashLightForSOS, R.id.ibCallTracker)
        val (V, G) = View.VISIBLE to View.GONE
        // Setting trackerMode directly re-branches the sheet; each list follows the order of ids.
        h.trackerMode = "pet"; assertEquals(listOf(V, V, V, G, G, V, G, V), vis(*ids))
        h.trackerMode = "asset"; assertEquals(listOf(V, G, G, V, G, G, G, V), vis(*ids))
        // Turning calls off makes the call button INVISIBLE and removes the sound settings; it
        // stays INVISIBLE after switching to sos mode and back to asset.
        h.v<Switch>(R.id.switchCallsInQuickSettings).performClick()
        assertEquals(listOf(View.INVISIBLE, G), vis(R.id.ibCallTracker, R.id.rlSoundSettingsInQuickMenu))
        h.trackerMode = "sos"; assertEquals(listOf(G, G, V, G, V, V, V, V), vis(*ids))
        h.trackerMode = "asset"; assertEquals(View.INVISIBLE, h.v<View>(R.id.ibCallTracker).visibility)
        // a tracker with no mode yet that is online sends the user to choose one
        val (user, id) = Host.account(mode = "")
        val bare = home(user)
        // Home finishes itself and starts ChooseFunctionalityActivity with the tracker id under
        // idOfTracker.
        Host.waitFor("the mode screen") { bare.isFinishing }
        val next = shadowOf(bare).nextStartedActivity
        assertEquals(ChooseFunctionalityActivity::class.java.name, next.component!!.className)
        assertEquals(id, next.getStringExtra("idOfTracker"))
    }

    @Test fun h8_soundProfileButtonsSendAndSelect() {
        val (h, id) = open()
        val buttons = listOf(R.id.ibSoundAndVibrateInBottomSheet, R.id.ibSoundOnlyInBottomSheet, R.id.ibVibrateOnlyInBottomSheet, R.id.ibMuteInBottomSheet)
        // The second profile button starts selected.
        assertTrue(h.v<View>(buttons[1]).isSelected)
        // Profiles are clicked out of order; each click sends "profile profile=n" and moves the
        // selection to button n of the list.
        listOf(4, 1, 3, 2).forEach { n ->
            ShadowToast.reset()
            h.v<View>(buttons[n - 1]).performClick()
            waitToast(R.string.sound_mode_set)
            Host.waitFor("profile $n selected") { buttons.map { h.v<View>(it).isSelected } == buttons.indices.map { it == n - 1 } }
            assertEquals("profile profile=$n", cmds(id).last())
        }
    }

    @Test fun h9_volumeSlidersSendVolumes() {
        val (h, id) = open()
        for ((bar, key) in listOf(R.id.seekBarVolume to "volume_ring", R.id.seekBarCallVolume to "volume_call")) {
            val sb = h.v<SeekBar>(bar)
            // Progress 4 is expected to arrive as volume 5, one more than the bar's progress.
            sb.progress = 4
            // The listener comes from Robolectric's shadow; stopping the touch is what sends the
            // value.
            shadowOf(sb).onSeekBarChangeListener.onStopTrackingTouch(sb)
            Host.waitFor(key) { server.trackers[id]!!.settings[key] == "5" }
            Host.quiet()
        }
        // The selected tracker's call volume is updated to 5 from the answer.
        Host.waitFor("volumes shown") { TrackerInformationHandler.selectedTracker.volumeCall == "5" }
        assertTrue(cmds(id).containsAll(listOf("ringvolset volume=5", "callvolset volume=5")))
    }

    @Test fun h10_callingTrackerDialsItsNumber() {
        val h = open().first
        val call = h.v<View>(R.id.ibCallTracker)
        call.performClick()
        // The first click only asks for CALL_PHONE; once it is granted, the second click starts
        // ACTION_DIAL with the tracker's number.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(h).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        call.performClick()
        val dial = shadowOf(h).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:00359888000222", dial.data.toString())
    }

    @Test fun h11_trackerCallsTheNumber() {
        val (h, id) = open(device = "3456789012")
        h.v<View>(R.id.ibForceTrackerToCall).performClick()
        val dialog = h.fragmentManager.findFragmentByTag("askForNumberFragment")!!
        val number = dialog.requireView().findViewById<EditText>(R.id.etPhoneForCalling)
        // The number field is filled with the user's own phone once it has loaded.
        Host.waitFor("the user's number") { number.text.toString() == "00359888000111" }
        number.setText("0888123456")
        dialog.requireView().findViewById<View>(R.id.buttonCallNumber).performClick()
        // While the device data is offline the call is refused with a toast and the dialog stays
        // open.
        waitToast(R.string.tracker_isnt_online)
        assertTrue(dialog.isAdded)
        // Swapping in online device data lets the same button succeed, after which the dialog
        // closes.
        server.devices[id] = server.device("2345678901")
        dialog.requireView().findViewById<View>(R.id.buttonCallNumber).performClick()
        waitToast(R.string.call_initialized)
        assertEquals("call phone=0888123456", cmds(id).last())
        Host.waitFor("the dialog closed") { !dialog.isAdded }
        // Cancelled before the answer: it lands on no dialog and shows nothing.
        h.v<View>(R.id.ibForceTrackerToCall).performClick()
        val again = h.fragmentManager.findFragmentByTag("askForNumberFragment")!!.requireView()
        Host.waitFor("the user's number again") { again.findViewById<EditText>(R.id.etPhoneForCalling).text.isNotEmpty() }
        // Cleared so toast() stays null unless the late answer shows one.
        ShadowToast.reset()
        again.findViewById<View>(R.id.buttonCallNumber).performClick()
        again.findViewById<View>(R.id.buttonCancelCallNumber).performClick()
        h.fragmentManager.executePendingTransactions()
        // Waits until the server has the second call; Host.quiet() then lets its answer arrive
        // after the dialog is cancelled.
        Host.waitFor("the second call") { cmds(id).count { it.startsWith("call") } == 2 }
        Host.quiet()
        assertEquals(null, toast())
    }

    @Test fun h12_lightOnAndOff() {
        val (h, id) = open()
        val torch = h.v<ImageButton>(R.id.ibFlashlightPet)
        torch.performClick()
        waitToast(R.string.turn_on_led_description)
        // The torch sends "led status=2" to turn on; once lightStatus reads 2, the next click
        // sends "led status=1".
        assertEquals("led status=2", cmds(id).last())
        Host.waitFor("light on") { TrackerInformationHandler.selectedTracker.lightStatus == "2" }
        torch.performClick()
        waitToast(R.string.turn_off_led_description)
        assertEquals("led status=1", cmds(id).last())
        // A second home in sos mode uses the sheet's switch instead, which also sends "led
        // status=2".
        val (sos, sid) = open("sos")
        Host.waitFor("sos sheet") { sos.v<View>(R.id.rlFlashLightForSOS).visibility == View.VISIBLE }
        sos.v<Switch>(R.id.switchFlashLightSOS).performClick()
        Host.waitFor("sos light") { cmds(sid).lastOrNull() == "led status=2" }
    }

    @Test fun h13_findTheAsset() {
        val (h, id) = open("asset")
        h.v<View>(R.id.ibFindAssetButton).performClick()
        waitToast(R.string.find_tracker_description)
        assertEquals("find", cmds(id).last())
    }

    @Test fun h14_batterySaveDialogSendsOnOrOff() {
        val (h, id) = open()
        // While saving is off, the row opens the batterySaveMode dialog; activating it sets
        // battery_save_mode to 1 and checks the switch.
        h.v<View>(R.id.rlBatterySaveInQuickSettings).performClick()
        val dialog = h.fragmentManager.findFragmentByTag("batterySaveMode")!!
        dialog.requireView().findViewById<Button>(R.id.buttonActivateBatterySaveMode).performClick()
        waitToast(R.string.battery_save_mode_on)
        assertEquals("1", server.trackers[id]!!.settings["battery_save_mode"])
        Host.waitFor("switch on") { h.v<Switch>(R.id.switchBatterySaveInQuickSettings).isChecked && !dialog.isAdded }
        // While saving is on, the same row turns it off with no dialog, setting 0.
        h.v<View>(R.id.rlBatterySaveInQuickSettings).performClick()
        waitToast(R.string.battery_save_mode_off)
        assertEquals("0", server.trackers[id]!!.settings["battery_save_mode"])
    }

    @Test fun h15_trackerPicturePickedCroppedAndKept() {
        val (h, id) = open()
        h.v<View>(R.id.sivProfileImageHome).performClick()
        // Host.cropPicture finishes the pick and crop. The file path stored under
        // profile_image_path plus the tracker id must point to a non-empty file and match the
        // global image URI.
        Host.cropPicture(h)
        val kept = MyPreferences().getString(h, "profile_image_path$id", "")!!
        assertTrue(File(kept).length() > 0)
        assertEquals(kept, ProfileImageHandler.uriImageGlobal.toString())
    }

    @Test fun h16_tooltipTourRunsInOrderAndCanBeSwitchedOff() {
        val first = home(Host.account().first)
        // Switching the tour on in settings makes home again, with one fragment of each tab.
        first.v<BottomNavigationView>(R.id.bttm_nav).selectedItemId = R.id.settingsFragmentNavigation
        first.settingsFragment.requireView().findViewById<Switch>(R.id.switchTooltips).performClick()
        Host.waitFor("home made again") { first.isDestroyed }
        // The remade home is the last activity Host.opened recorded.
        val h = Host.opened.last().get() as HomeActivity
        fun shown() = h.fragmentManager.fragments.filter { !it.isHidden }
        // The new home holds four fragments with only the map shown, on the map tab.
        assertEquals(4 to listOf(h.mainMapFragment), h.fragmentManager.fragments.size to shown())
        assertEquals(R.id.mainMapFragmentNavigation, h.v<BottomNavigationView>(R.id.bttm_nav).selectedItemId)
        val seen = ArrayList<String>()
        val states = ArrayList<Int>()
        val sheet = BottomSheetBehavior.from(h.v<View>(R.id.standardBottomSheety))
        // Polls for up to 40 s while the tour runs, recording each new tooltip text and each
        // bottom-sheet state change.
        val end = System.currentTimeMillis() + 40_000
        while (h.inTutorialMode && System.currentTimeMillis() < end) {
            // waitFor with a condition that is true at once, called to let one round of pending
            // work run before the popup is read.
            Host.waitFor("a step") { true }
            // The latest popup's content is the tooltip TextView; null while none has been shown.
            val text = (shadowOf(app).latestPopupWindow?.contentView as TextView?)?.text?.toString()
            if (text != null && text != seen.lastOrNull()) seen += text
            if (sheet.state != states.lastOrNull()) states += sheet.state
            Thread.sleep(50)
        }
        assertFalse(h.inTutorialMode)
        // Seven tooltips, in exactly this order.
        assertEquals(listOf(R.string.tooltip_quick_settings, R.string.tooltip_RTT, R.string.tooltip_mainmap, R.string.tooltip_history_map,
            R.string.tooltip_events_history, R.string.tooltip_settings, R.string.tooltip_support).map { s(it) }, seen)
        // The sheet was both expanded and collapsed during the tour.
        assertTrue(states.containsAll(listOf(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_COLLAPSED)))
        h.v<BottomNavigationView>(R.id.bttm_nav).selectedItemId = R.id.settingsFragmentNavigation
        Host.waitFor("the settings tab") { shown() == listOf(h.settingsFragment) }
        val switch = h.settingsFragment.requireView().findViewById<Switch>(R.id.switchTooltips)
        // The switch is still on after the tour; clicking turns it off, so the later home starts
        // without it.
        assertTrue(switch.isChecked)
        switch.performClick()
        h.v<BottomNavigationView>(R.id.bttm_nav).selectedItemId = R.id.mainMapFragmentNavigation
        Host.waitFor("the map tab") { shown() == listOf(h.mainMapFragment) }
        h.onBackPressed()
        // The first back only shows the exit toast; the second, right after, finishes home.
        h.onBackPressed()
        assertTrue(h.isFinishing)
        // Host.start opens a home with no account chosen here; home2 records it and waits for it
        // to load.
        val again = Host.start(HomeActivity::class.java)
        home2(again)
        assertFalse(again.inTutorialMode)
    }

    @Test fun h17_pushRegistrationAndTrackerLanguage() {
        val (user, id) = Host.account()
        val h = home(user)
        Host.waitFor("the push registration") { server.pushRegistrations.values.any { it.userData.contains(user) } }
        // The registration must list the user in userData, the tracker id, a non-empty registerId
        // and the expected permission string.
        val reg = server.pushRegistrations.values.first { it.userData.contains(user) }
        assertEquals("111111111", reg.permissions)
        assertTrue(id in reg.trackers && reg.registerId.isNotEmpty())
        // The tracker's lang setting becomes "en".
        Host.waitFor("the language") { server.trackers[id]!!.settings["lang"] == "en" }
    }

    @Test fun h18_backClosesOverlayThenDoubleBackLeaves() {
        val h = open().first
        // Opens the call dialog as an overlay and hides the navigation by hand; back must close
        // only the overlay and show the navigation again.
        h.v<View>(R.id.ibForceTrackerToCall).performClick()
        h.v<View>(R.id.bttm_nav).visibility = View.INVISIBLE
        h.onBackPressed()
        // Four fragments remain: the tab fragments alone.
        Host.waitFor("the overlay closed") { h.fragmentManager.fragments.size == 4 }
        assertEquals(View.VISIBLE, h.v<View>(R.id.bttm_nav).visibility)
        h.onBackPressed()
        // With no overlay, the first back only shows back_to_exit.
        assertEquals(s(R.string.back_to_exit), toast())
        // Sleeps 2.3 s so the next back falls outside the exit window and counts as a first press
        // again.
        Thread.sleep(2300)
        h.onBackPressed()
        assertFalse(h.isFinishing)
        h.onBackPressed()
        assertTrue(h.isFinishing)
    }

    @Test fun rules_firstLoadFindsStoredTrackerAndTimerRestarts() {
        val (user, _) = Host.account()
        val id2 = addTracker(user, "asset", "2345678901")
        val h = home(user)
        TrackerInformationHandler.clearAllTrackers()
        MyPreferences().putString(app, "selectedTrackID", id2)
        // Trackers are cleared and id2 is stored as selected before reloading; the stored tracker
        // must be chosen within 2.5 s, from the first answer.
        h.loadTrackersInformation()
        val end = System.currentTimeMillis() + 2500
        Host.waitFor("the stored tracker without a retry") { TrackerInformationHandler.selectedTracker.id == id2 || System.currentTimeMillis() > end }
        assertEquals(id2, TrackerInformationHandler.selectedTracker.id)
        val mf = h.mainMapFragment
        val first = mf.timer
        mf.startPeriodicTimerForTrackerInformation()
        // Restarting the timer cancels the old one: scheduling on a cancelled java.util.Timer
        // throws IllegalStateException, so runCatching reports a failure.
        assertTrue(runCatching { first.schedule(object : java.util.TimerTask() { override fun run() {} }, 1) }.isFailure)
    }
}
