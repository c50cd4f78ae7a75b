package com.weldalia.mykispot

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.weldalia.mykispot.activities.ChooseFunctionalityActivity
import com.weldalia.mykispot.activities.HomeActivity
import com.weldalia.mykispot.activities.LanguageActivity
import com.weldalia.mykispot.activities.LoginActivity
import com.weldalia.mykispot.activities.MainActivity
import com.weldalia.mykispot.fragments.SettingsFragment
import com.weldalia.tcpp.TCAndPPActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings jobs S1-S9 and the support dialog (E10) from home, settings and add tracker. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * Reads and writes the same stored keys the app uses, so tests can both seed and inspect the
     * session.
     */
    private val prefs = MyPreferences()
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var home: HomeActivity
    /**
     * The server starts once, on first use, and persists across tests in the same JVM; fresh
     * accounts from `Host.account` keep the tests from seeing each other's data.
     */
    private val server get() = Host.server

    /**
     * Lets in-flight answers land and closes every screen started through `Host`, so nothing from
     * one test runs into the next.
     */
    @After
    fun leave() = Host.close()

    /**
     * Runs only the tasks already queued on the main looper; it does not wait for server answers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun str(id: Int) = ctx.getString(id)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Idles after the click so click handlers and the fragment transactions they post have run
     * before the next check.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.sw(id: Int) = findViewById<Switch>(id)
    /**
     * The push registration on the server is keyed by this value, so it links stored state to
     * `server.pushRegistrations`.
     */
    private fun uuid() = prefs.getString(ctx, "UUID", "")!!

    /** Home as [user], then the settings tab; returns the settings screen. */
    private fun settings(user: String): View {
        home = Host.home(user)
        // Selecting the bottom-navigation item is what swaps in the fragment tagged "settings";
        // the following `idle()` lets that transaction run.
        home.findViewById<BottomNavigationView>(R.id.bttm_nav).selectedItemId = R.id.settingsFragmentNavigation
        idle()
        return home.supportFragmentManager.findFragmentByTag("settings")!!.requireView()
    }

    /**
     * Dialog-like screens are fragments added over home under a tag; `!!` fails the test when that
     * screen is not shown.
     */
    private fun overlay(tag: String) = home.supportFragmentManager.findFragmentByTag(tag)!!.requireView()

    @Test
    fun s1_settingsShowTheAccountEmail() {
        val user = Host.account().first
        // The email field must show exactly the account name used to log in.
        assertEquals(user, settings(user).findViewById<TextView>(R.id.etEmailOfUser).text.toString())
    }

    @Test
    fun s2_notificationSwitchRegistersTheChosenKinds() {
        val s = settings(Host.account().first)
        // Waits until home's own registration is stored, so a registration for `uuid()` exists
        // before the switch changes it.
        Host.waitFor("home's push registration") { prefs.getBoolean(ctx, "is_reg_for_notif", false) }
        // SOS starts on; the click below turns it off, and the server must then hold the expected
        // permissions string.
        assertTrue(s.sw(R.id.switchNotificationSos).isChecked)
        s.click(R.id.switchNotificationSos)
        Host.waitFor("SOS off on the push server") { server.pushRegistrations[uuid()]?.permissions == "010001101" }
    }

    @Test
    fun notificationRule_eachSwitchHasItsPlaceAndIsKept() {
        val s = settings(Host.account().first)
        Host.waitFor("home's push registration") { prefs.getBoolean(ctx, "is_reg_for_notif", false) }
        // The switches are clicked in order and never turned back, so each expected string is the
        // whole state after all earlier clicks; reordering the list would change every later
        // value.
        for ((id, sent) in listOf(R.id.switchNotificationLowBattery to "100001101", R.id.switchNotificationZoneOut to "100000101",
                R.id.switchNotificationZoneIn to "100000001")) {
            s.click(id)
            Host.waitFor("permissions $sent") { server.pushRegistrations[uuid()]?.permissions == sent }
        }
        // A settings screen made again shows the kinds kept, and the tutorial switch shows what home reads.
        prefs.putBoolean(ctx, "isTooltipsActive", true)
        val again = home.supportFragmentManager.let { fm ->
            fm.beginTransaction().add(R.id.homeCL, SettingsFragment(), "again").commitNow()
            fm.findFragmentByTag("again")!!.requireView()
        }
        // SOS was never clicked and stays on, the three clicked kinds stay off, and tooltips
        // follow the stored preference.
        assertEquals(listOf(true, false, false, false, true), listOf(R.id.switchNotificationSos, R.id.switchNotificationLowBattery,
            R.id.switchNotificationZoneOut, R.id.switchNotificationZoneIn, R.id.switchTooltips).map { again.sw(it).isChecked })
    }

    @Test
    fun s3_tutorialSwitchTurnsTheTourOnAndOff() {
        val s = settings(Host.account().first)
        val tips = s.sw(R.id.switchTooltips)
        // The switch shows what home reads for the tour (off on a fresh start).
        assertFalse(home.inTutorialMode || tips.isChecked)
        // Each click toggles the switch and the preference is checked with no idle, so the app
        // must store the value synchronously.
        tips.performClick()
        assertTrue(prefs.getBoolean(ctx, "isTooltipsActive", false))
        tips.performClick()
        assertFalse(prefs.getBoolean(ctx, "isTooltipsActive", true))
    }

    @Test
    fun s4_languageChosenInSettingsRestartsTheApp() {
        settings(Host.account().first).click(R.id.languageChangeInSettings)
        val language = Host.next(home) as LanguageActivity
        // The language list is searched by view tag, so the "de" row is found without relying on
        // its text or position.
        language.findViewById<View>(R.id.languageList).findViewWithTag<View>("de").performClick()
        val main = Host.next(language) as MainActivity
        // The restarted `MainActivity` must already run with the chosen locale, and the language
        // screen must be finishing.
        assertEquals("de", main.resources.configuration.locales[0].language)
        assertTrue(language.isFinishing)
    }

    @Test
    fun s5_termsAndPrivacyAreReadFromTheTermsServer() {
        val s = settings(Host.account().first)
        val doc = server.terms["mykispot_generic"]!!
        for ((row, text) in listOf(R.id.llTermsAndCond to doc.tc, R.id.llPrivacyPolicy to doc.pp)) {
            s.click(row)
            val read = Host.next(home) as TCAndPPActivity
            // The only visible non-blank text on the reading screen must equal the document text
            // exactly.
            Host.waitFor("the text") { Host.texts(read.window.decorView) == listOf(text) }
        }
    }

    @Test
    fun s6_logoutAfterConfirmClearsTheSessionAndOpensLogin() {
        val s = settings(Host.account().first)
        // Waiting for the registration first makes its later removal prove that logout
        // unregistered it.
        Host.waitFor("push registration") { server.pushRegistrations.containsKey(uuid()) }
        s.click(R.id.ibLogoutInSettings)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(Host.next(home) is LoginActivity)
        assertFalse(prefs.getBoolean(ctx, "hasToken", true))
        // The default "x" tells a token cleared to "" apart from a key that was never written.
        assertEquals("", prefs.getString(ctx, "token", "x"))
        Host.waitFor("push unregistered") { !server.pushRegistrations.containsKey(uuid()) }
    }

    @Test
    fun s7_addTrackerByQrJoinsTheAccountThenOpensModes() {
        val user = Host.account().first
        val s = settings(user)
        // Next, then Back before the answer: it comes to a closed screen.
        s.click(R.id.llAddNewTrackerFromSettings)
        // Next sends the request, and Back closes the screen before the answer arrives; the answer
        // then lands on a closed fragment and must not break the test.
        overlay("addTrackerToThisProfile").apply {
            type(R.id.etTrackerIDInAddTracker, "1234567890"); type(R.id.etTrackerNameInAddTracker, "Max"); type(R.id.etDevicePhoneNumberInAddTracker, "00359888000333")
            findViewById<View>(R.id.buttonNextInAddTracker).performClick(); findViewById<View>(R.id.backButtonInAddTracker).performClick()
        }
        // Runs the removal from Back now, so the answer lands only after the screen is gone.
        home.supportFragmentManager.executePendingTransactions()
        Host.quiet()
        s.click(R.id.llAddNewTrackerFromSettings)
        val add = overlay("addTrackerToThisProfile")
        // Acts as the scanner app: it takes the intent the scan button started for a result and
        // replies `RESULT_OK` with a `SCAN_RESULT` extra.
        fun scan(contents: String) {
            add.click(R.id.ivQRcodeScannerInAddTracker)
            val scanIntent = shadowOf(home).nextStartedActivityForResult.intent
            shadowOf(home).receiveResult(scanIntent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
            idle()
        }
        scan("12345")
        // A short scan is refused with a toast right after one idle, so no request reaches the
        // server.
        assertEquals(str(R.string.not_right_id), toast())
        add.type(R.id.etTrackerIDInAddTracker, "1234567890")
        add.type(R.id.etTrackerNameInAddTracker, "Max")
        add.type(R.id.etDevicePhoneNumberInAddTracker, "00359888000333")
        add.click(R.id.buttonNextInAddTracker)
        // For this typed ID the test expects the server's answer to be the owner refusal.
        Host.waitFor("owner refusal") { toast() == str(R.string.tracker_has_owner) }
        // A ten-digit ID at or above 2 000 000 000, e.g. nanoTime % 7e9 = 123 gives "2000000123",
        // scanned as "860020000001235".
        val id = (2_000_000_000L + System.nanoTime() % 7_000_000_000L).toString()
        scan("8600${id}5")
        // The scanned content wraps the ID between "8600" and "5", and the ID field must end up
        // holding only the ID.
        assertEquals(id, add.findViewById<EditText>(R.id.etTrackerIDInAddTracker).text.toString())
        add.click(R.id.buttonNextInAddTracker)
        Host.waitFor("the new tracker") { toast() == str(R.string.new_tracker_added_successful) }
        assertTrue(id in server.accounts[user]!!.trackers)
        assertEquals("Max", server.trackers[id]!!.nickname)
        val modes = Host.next(home)
        assertTrue(modes is ChooseFunctionalityActivity)
        assertEquals(id, modes.intent.getStringExtra("idOfTracker"))
    }

    /**
     * Returns the newest toast after the OK click; the toast list is reset first, so it is null
     * when no toast was shown.
     */
    private fun changePassword(old: String, new: String, repeat: String = new): String? {
        val d = overlay("changePassword")
        d.type(R.id.etOldPasswordForChangePassword, old)
        d.type(R.id.etNewPasswordForChangePassword, new)
        d.type(R.id.etRepeatNewPasswordForChangePassword, repeat)
        ShadowToast.reset()
        d.click(R.id.buttonOkChangePassword)
        return toast()
    }

    @Test
    fun s8_changedPasswordIsUsedFromThenOn() {
        val user = Host.account().first
        val s = settings(user)
        s.click(R.id.llChangePassword)
        changePassword("Abc12!x", "Xyz34?q")
        // The toast only comes with the server's answer, hence the wait before checking the stored
        // password.
        Host.waitFor("the change") { toast() == str(R.string.pass_changed) }
        assertEquals("Xyz34?q", server.accounts[user]!!.password)
        // Changed again, the dialog closed before the answer: the new password is kept all the same.
        s.click(R.id.llChangePassword)
        val d = overlay("changePassword")
        listOf(R.id.etOldPasswordForChangePassword to "Xyz34?q", R.id.etNewPasswordForChangePassword to "Qwe56#r",
            R.id.etRepeatNewPasswordForChangePassword to "Qwe56#r").forEach { (field, text) -> d.type(field, text) }
        // OK then Cancel at once, so the answer arrives after the dialog closed.
        d.findViewById<View>(R.id.buttonOkChangePassword).performClick()
        d.findViewById<View>(R.id.buttonCancelChangePassword).performClick()
        home.supportFragmentManager.executePendingTransactions()
        Host.waitFor("the second change") { server.accounts[user]!!.password == "Qwe56#r" }
        Host.quiet()
        assertEquals("Qwe56#r", prefs.getString(ctx, "password", ""))
        // The request header must be rebuilt as Basic plus Base64 of "user:newpassword" with no
        // line wrap.
        assertEquals("Basic " + Base64.encodeToString("$user:Qwe56#r".toByteArray(), Base64.NO_WRAP), Token.authorization["Authorization"])
        // The stored session still logs in on the next start (terms check asked, not the login screen).
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Peeks without taking the intent, and checks that the next start asks the terms screen
        // for a result rather than opening login.
        Host.waitFor("the terms check") { shadowOf(main).peekNextStartedActivityForResult()?.intent?.component?.className == TCAndPPActivity::class.java.name }
    }

    @Test
    fun passwordChangeRules_refusedWithTheirMessagesAndNotSent() {
        val user = Host.account().first
        settings(user).click(R.id.llChangePassword)
        // An empty new password with a filled repeat is refused as unfilled fields.
        assertEquals(str(R.string.please_fill_all_the_fields), changePassword("Abc12!x", "", "Xyz34?q"))
        assertEquals(str(R.string.incorrect_pass), changePassword("Abc12!y", "Xyz34?q"))
        assertEquals(str(R.string.new_pass_dont_match), changePassword("Abc12!x", "Xyz34?q", "Xyz34?r"))
        // Each one breaks one visible trait of the accepted "Xyz34?q": only lowercase, only
        // uppercase, no digits, no symbol, five characters, or a space.
        for (bad in listOf("xyz34?q", "XYZ34?Q", "Xyzab?q", "Xyz34aq", "Xy3?q", "Xyz 34?q"))
            assertEquals(bad, str(R.string.password_requirements), changePassword("Abc12!x", bad))
        idle()
        // After the refusals the server still holds the original password, so none of them were
        // sent.
        assertEquals("Abc12!x", server.accounts[user]!!.password)
    }

    @Test
    fun s9_deleteAccountAfterPasswordConfirm() {
        val user = Host.account().first
        settings(user).click(R.id.llDeleteAccount)
        val d = overlay("deleteAccountFragment")
        d.type(R.id.etPasswordForDeleteAccount, "wrong")
        d.click(R.id.buttonOkDeleteAccount)
        // The toast is there after a single idle, and the account still exists.
        assertEquals(str(R.string.incorrect_pass), toast())
        assertTrue(user in server.accounts)
        d.type(R.id.etPasswordForDeleteAccount, "Abc12!x")
        d.click(R.id.buttonOkDeleteAccount)
        Host.waitFor("the deletion") { user !in server.accounts }
        // Home's location permission request is already among the started intents; login is started after it.
        Host.waitFor("login") { shadowOf(home).peekNextStartedActivity()?.component != null }
        assertTrue(Host.next(home) is LoginActivity)
        // Deleting the account also clears the stored session flag.
        assertFalse(prefs.getBoolean(ctx, "hasToken", true))
    }

    @Test
    fun s9_answerAfterTheDialogClosedDoesNothing() {
        val user = Host.account().first
        settings(user).click(R.id.llDeleteAccount)
        val d = overlay("deleteAccountFragment")
        d.type(R.id.etPasswordForDeleteAccount, "Abc12!x")
        d.findViewById<View>(R.id.buttonOkDeleteAccount).performClick()
        // Cancel right after OK closes the dialog before the server answers; the deletion still
        // happens on the server.
        d.findViewById<View>(R.id.buttonCancelDeleteAccount).performClick()
        home.supportFragmentManager.executePendingTransactions()
        Host.waitFor("the deletion") { user !in server.accounts }
        Host.quiet()
        // The late answer must not end home.
        assertFalse(home.isFinishing)
    }

    @Test
    fun e10_supportDialogFromHomeSettingsAndAddTracker() {
        // A fixed device ID is stored before home starts, so every support URL in this test is
        // built from the same value.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val s = settings(Host.account().first)
        // Read after home has loaded its trackers; the support URL must contain this ID.
        val id = TrackerInformationHandler.selectedTracker.id
        fun support(button: View) {
            button.performClick()
            idle()
            val dialog = ShadowDialog.getLatestDialog()
            val url = shadowOf(dialog.findViewById<WebView>(R.id.wv_support)).lastLoadedUrl
            // The URL is the failure message, and only its prefix and tracker ID are checked.
            assertTrue(url, url.startsWith("https://support-chat.example/livechat_1.php?UUID=") && url.contains(id))
            dialog.findViewById<View>(R.id.iv_close).performClick()
            assertFalse(dialog.isShowing)
        }
        support(home.findViewById<View>(R.id.SettingsBarInHome).findViewById(R.id.ibSupportInSettings))
        s.click(R.id.llAddNewTrackerFromSettings)
        support(overlay("addTrackerToThisProfile").findViewById(R.id.supportInAddTracker))
        // Switches to the map tab, where the home bar with its own support button is shown.
        home.findViewById<BottomNavigationView>(R.id.bttm_nav).selectedItemId = R.id.mainMapFragmentNavigation
        support(home.findViewById<View>(R.id.homeBarInHome).findViewById(R.id.ibSupportInHome))
        // Once the support dialogs are closed, home's loading indicator must not be showing.
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.loadingIndicatorInHome).visibility)
    }
}
