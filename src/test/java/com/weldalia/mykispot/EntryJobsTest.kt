/*
 * Drives the app's entry screens end to end under Robolectric against the Host test server. Tests
 * open activities, type into fields and tap views, then check what the server recorded, which
 * preferences were stored and which toasts appeared. Some checks wait on asynchronous replies
 * through Host.waitFor. Before each test the shared state is reset: the terms version held in the
 * TCAndPP companion and the toast record. After each test the default locale is put back and Host
 * is closed. The last three tests call Utils helpers directly.
 */
package com.weldalia.mykispot

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonParser
import com.google.zxing.client.android.Intents
import com.weldalia.mykispot.activities.*
import com.weldalia.mykispot.fragments.MainMapFragment
import com.weldalia.tcpp.TCAndPP
import com.weldalia.tcpp.TCAndPPActivity
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.Response
import java.io.File
import java.time.Duration
import java.util.Locale

/** Entry jobs E1-E10: start routing, language, login, forgot password, terms, tutorial, registration, mode, support. */
@RunWith(RobolectricTestRunner::class)
class EntryJobsTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs = MyPreferences()
    /**
     * This password passes the registration rule: it has a digit, a lowercase and an uppercase
     * letter, a symbol, no space, and seven characters.
     */
    private val pw = "Abc12!x"

    /**
     * newUserVersion lives in a companion object and outlives any one activity. Without this
     * reset, an agreement from one test would make isNewUserAgreed true in the next.
     */
    @Before fun fresh() { Host.server; TCAndPP.newUserVersion = null; ShadowToast.reset() }
    /**
     * Choosing a language can change the default locale, so it is set back to US after every test.
     */
    @After fun locale() { Locale.setDefault(Locale.US); Host.close() }

    private fun str(id: Int) = app.getString(id)
    private fun View.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun View.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, s: String) = window.decorView.type(id, s)
    private fun Activity.tap(id: Int) = window.decorView.tap(id)
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The toast record is cleared after the match, so the next call needs a new toast even when
     * the text is the same.
     */
    private fun toast(id: Int) { Host.waitFor(str(id)) { ShadowToast.getTextOfLatestToast() == str(id) }; ShadowToast.reset() }
    private fun button(a: Activity, text: String) = ArrayList<View>().also {
        a.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.filterIsInstance<Button>().firstOrNull()
    /**
     * Drawables from the same resource share a constantState, so this compares the resource shown
     * and not the drawable object.
     */
    private fun sameImage(v: ImageView, a: Activity, res: Int) = v.drawable.constantState == a.getDrawable(res)!!.constantState
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /** The screen [from] opened, taken off both started lists (Host.home looks at the for-result one). */
    private fun start(from: Activity) = Host.next(from).also { shadowOf(from).nextStartedActivityForResult }
    /**
     * Runs the main looper for two simulated seconds, so posted and delayed work such as fragment
     * transactions completes.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun login(): LoginActivity {
        // With a language already chosen, MainActivity routes to login instead of to the language
        // screen, as e1 shows.
        prefs.putBoolean(app, "hasUserChosenLanguage", true)
        prefs.putString(app, "languageChosen", "en")
        return Host.next(main()) as LoginActivity
    }

    private fun signIn(login: Activity, user: String, password: String) {
        login.type(R.id.et_email, user); login.type(R.id.et_password, password); login.tap(R.id.buttonLogin)
    }

    /** Answers the terms check [from] asked for: Agree/Decline when [agree] is set, else waits for it to pass. */
    private fun termsOnLogin(from: Activity, agree: Boolean? = null) {
        // The login screen starts the terms check only after the server accepts the credentials,
        // so the test polls for a for-result start aimed at TCAndPPActivity.
        Host.waitFor("the terms check") { shadowOf(from).peekNextStartedActivityForResult()?.intent?.component?.className == TCAndPPActivity::class.java.name }
        val asked = shadowOf(from).nextStartedActivityForResult
        // The terms activity is built from the very intent the login screen started, so it gets
        // the same mode, username and colours.
        val t = Robolectric.buildActivity(TCAndPPActivity::class.java, asked.intent).setup().get()
        if (agree != null) {
            Host.waitFor("the terms texts") { button(t, "Agree") != null }
            button(t, if (agree) "Agree" else "Decline")!!.performClick()
        }
        // With agree null, only the server's "already agreed" answer can finish the activity, so
        // this wait shows that the check passed.
        Host.waitFor("the terms answer") { t.isFinishing }
        // The result is delivered back to the login screen through its onActivityResult.
        shadowOf(from).receiveResult(asked.intent, shadowOf(t).resultCode, null)
    }

    /** Login → Register: the tutorial, its terms agreed after [check]. */
    private fun tutorial(check: (Activity) -> Unit = {}): TutorialActivity {
        val login = login()
        login.tap(R.id.buttonRegister)
        val tut = Host.next(login) as TutorialActivity
        // The tutorial opens the terms screen itself, in register mode.
        val terms = Host.next(tut)
        Host.waitFor("the terms texts") { button(terms, "Agree") != null }
        check(terms)
        // In register mode, Agree stores the version in TCAndPP.newUserVersion and finishes,
        // without a server call.
        button(terms, "Agree")!!.performClick()
        return tut
    }

    private fun registration1(): Activity {
        val tut = tutorial()
        // There are four tutorial pages (see e6). Three taps reach the last page, and the fourth
        // leaves for registration step 1.
        repeat(4) { tut.tap(R.id.buttonNextStepTutorial) }
        return Host.next(tut)
    }

    private fun step1(r1: Activity, mail: String, p: String, repeat: String, phone: String) {
        r1.type(R.id.etEmail, mail); r1.type(R.id.etPassword, p); r1.type(R.id.etRepeatPassword, repeat)
        r1.type(R.id.etPhoneNumber, phone); r1.tap(R.id.buttonNextStep)
    }

    @Test fun e1_startRoutesByStoredChoiceAndSession() {
        // On a fresh install with no language chosen, MainActivity opens the language screen.
        assertTrue(start(main()) is LanguageActivity)
        prefs.putBoolean(app, "hasUserChosenLanguage", true)
        assertTrue(start(main()) is LoginActivity)
        val (user, id) = Host.account()
        val home = Host.home(user)
        assertEquals(id, TrackerInformationHandler.selectedTracker.id)
        // The home screen shows the nickname of the selected tracker as the server stored it.
        assertTrue(Host.texts(home.window.decorView).contains(Host.server.trackers[id]!!.nickname))
        (home.supportFragmentManager.findFragmentByTag("mainMap") as MainMapFragment).timer.cancel()
    }

    @Test fun e2_languageChoiceStoredFollowedAndReopenedFromLogin() {
        val lang = Host.next(main())
        val list = lang.findViewById<LinearLayout>(R.id.languageList)
        val flags = listOf(R.drawable.bulgarian_flag, R.drawable.english_flag, R.drawable.ic_hungary, R.drawable.macedonian_flag,
            R.drawable.ic_greece, R.drawable.german_flag, R.drawable.ic_flag_estonia, R.drawable.ic_flag_latvia, R.drawable.ic_flag_lithuania)
        // Child order and tags must match this list; index 5 is "de", which the click below picks.
        assertEquals(listOf("bg", "en", "hu", "mk", "el", "de", "et", "lv", "lt"), (0 until list.childCount).map { list.getChildAt(it).tag })
        flags.forEachIndexed { i, f -> assertTrue(sameImage(list.getChildAt(i) as ImageView, lang, f)) }
        list.getChildAt(5).performClick()
        assertEquals("de", prefs.getString(app, "languageChosen", ""))
        // The language screen restarts MainActivity, which then opens login, so two hops are
        // needed.
        val login = Host.next(Host.next(lang)) as LoginActivity
        // The login screen is drawn in German because its context is wrapped in the stored choice.
        assertEquals("de", login.resources.configuration.locales[0].language)
        assertTrue(sameImage(login.findViewById(R.id.languageChangeInLogin), login, R.drawable.german_flag))
        login.tap(R.id.languageChangeInLogin)
        assertTrue(Host.next(Host.next(login)) is LanguageActivity)
    }

    @Test fun e3_loginRefusesBadInputAndOpensHome() {
        val (user, _) = Host.account()
        val login = login()
        // The checks run in order: empty fields first, then the email form, then the server's
        // answer for a wrong password.
        login.tap(R.id.buttonLogin); toast(R.string.please_fill_all_the_fields)
        signIn(login, "user.example.com", "x"); toast(R.string.enter_valid_email)
        signIn(login, user, "Wrong1!"); toast(R.string.no_such_user)
        assertFalse(login.shown(R.id.loadingIndicatorInLogin))
        try {
            // Nothing listens on port 1 of the loopback address, so the login request fails at the
            // network level and gives login_failed instead of no_such_user.
            System.setProperty("mykispot.api.url", "http://127.0.0.1:1/api/")
            signIn(login, user, pw); toast(R.string.login_failed)
            assertFalse(login.shown(R.id.loadingIndicatorInLogin))
        } finally { Host.server.pointAppHere() }
        signIn(login, user, pw)
        // Without an agree argument, this only passes if this account already has an agreement on
        // the server.
        termsOnLogin(login)
        assertTrue(prefs.getBoolean(app, "hasToken", false))
        assertEquals(user, prefs.getString(app, "username", ""))
        // The stored token is Base64 of "user:password" with no line breaks.
        assertEquals(Base64.encodeToString("$user:$pw".toByteArray(), Base64.NO_WRAP), prefs.getString(app, "token", ""))
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test fun e4_forgotPasswordSendsResetByScannedIdAndBackIsSafe() {
        val (user, id) = Host.account()
        val login = login()
        val fm = login.supportFragmentManager
        login.tap(R.id.buttonForgotPassword)
        // Back with the panel open closes only the panel; the login activity stays.
        login.onBackPressed(); idle()
        assertNull(fm.findFragmentByTag("forgotPassFragment")); assertFalse(login.isFinishing)
        // Next, then Back before the answer, with the network and without: it comes to a closed panel.
        fun leave() {
            login.tap(R.id.buttonForgotPassword)
            // The tracker id here is not this account's tracker, so a reply, if one comes, would
            // be a refusal.
            fm.findFragmentByTag("forgotPassFragment")!!.requireView().apply { type(R.id.etEmailInForgotPass, user); type(R.id.etTrackerIDInForgotPass, "2345678901"); tap(R.id.btnNextInForgotPass) }
            // Back is pressed before any reply arrives, so the reply comes to a panel that is
            // already closed; Host.quiet lets it finish first.
            login.onBackPressed(); fm.executePendingTransactions(); Host.quiet()
        }
        leave()
        // The second round runs with the API pointed at a closed port, so the late callback is a
        // failure instead of a reply.
        try { System.setProperty("mykispot.api.url", "http://127.0.0.1:1/api/"); leave() } finally { Host.server.pointAppHere() }
        login.tap(R.id.buttonForgotPassword)
        val panel = fm.findFragmentByTag("forgotPassFragment")!!.requireView()
        panel.type(R.id.etEmailInForgotPass, user); panel.type(R.id.etTrackerIDInForgotPass, "2345678901")
        panel.tap(R.id.btnNextInForgotPass); toast(R.string.problem_sending_command)
        // With the wrong tracker id, the server records no reset.
        assertFalse(Host.server.accounts[user]!!.passwordReset)
        panel.tap(R.id.ivQRcodeScannerInForgotPass)
        val scan = shadowOf(login).nextStartedActivityForResult
        // The scan result is "MKSP", then the id, then one more character. That makes 15
        // characters, which bakeID cuts down to the ten-digit id, as the bakeID test shows.
        shadowOf(login).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "MKSP${id}0"))
        assertEquals(id, panel.findViewById<EditText>(R.id.etTrackerIDInForgotPass).text.toString())
        panel.tap(R.id.btnNextInForgotPass); toast(R.string.pass_will_be_sent_to_email)
        assertTrue(Host.server.accounts[user]!!.passwordReset)
        // After a successful reset the panel closes on its own once the main looper runs.
        idle(); assertNull(fm.findFragmentByTag("forgotPassFragment"))
        login.onBackPressed()
        // With no panel open, Back finishes the login activity.
        assertTrue(login.isFinishing)
    }

    @Test fun e5_termsUntilAgreedRecordedOnServerNewUserInTutorial() {
        val (user, _) = Host.account()
        // The test server keys agreements by slug and username joined with '|'.
        val key = "mykispot_generic|$user"
        Host.server.agreements.remove(key)
        val login = login()
        signIn(login, user, pw); termsOnLogin(login, false)
        // Decline returns RESULT_CANCELED, so login stays open and the server has no agreement.
        assertFalse(login.isFinishing); assertNull(Host.server.agreements[key])
        signIn(login, user, pw); termsOnLogin(login, true)
        // Agree posts the version the documents reply carried, here 1.
        assertEquals(1, Host.server.agreements[key])
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // hasToken is cleared so MainActivity, started again inside login(), routes to login
        // instead of home.
        prefs.putBoolean(app, "hasToken", false)
        tutorial { terms ->
            for ((label, bg) in listOf("Agree" to "#009490", "Decline" to "#8B2E27")) {
                val b = button(terms, label)!!
                // With no setColorAgree or setColorDecline call, the buttons keep the colours
                // TCAndPP starts with.
                assertEquals(Color.parseColor(bg), (b.background as ColorDrawable).color)
                assertEquals(Color.WHITE, b.currentTextColor)
            }
        }
        // Agreeing during the tutorial only sets the companion version, so isNewUserAgreed turns
        // true before any account exists.
        assertTrue(TutorialActivity.tcAndPP.isNewUserAgreed())
    }

    @Test fun e6_tutorialFourPagesNextAndCancel() {
        val tut = tutorial()
        val pager = tut.findViewById<ViewPager2>(R.id.viewPagerTutorial)
        for (n in 0..3) {
            if (n > 0) { tut.tap(R.id.buttonNextStepTutorial); idle() }
            // ViewPager2's first child is its inner RecyclerView, which holds the page views.
            val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(n)!!.itemView
            // Page n uses resources named with n + 1, for example step1_tutorial_title for page 0.
            fun res(name: String, type: String) = app.resources.getIdentifier("step${n + 1}_tutorial$name", type, app.packageName)
            assertEquals(n, pager.currentItem)
            assertEquals(listOf(str(res("_title", "string")), str(res("_text", "string"))), Host.texts(page))
            assertTrue(sameImage(page.findViewById(R.id.imageViewTutorial), tut, app.resources.getIdentifier("ic_step${n + 1}_tutorial", "drawable", app.packageName)))
        }
        tut.tap(R.id.buttonCancelTutorial)
        // Cancel leads back to the login screen.
        assertTrue(Host.next(tut) is LoginActivity)
    }

    @Test fun e7_registrationStep1RefusesEachRuleThenGoesOn() {
        val r1 = registration1()
        // Each call breaks one rule at a time: an empty phone, a mismatched repeat, a password
        // with no uppercase, then an email without '@'.
        step1(r1, "new@example.com", pw, pw, ""); toast(R.string.please_fill_all_the_fields)
        step1(r1, "new@example.com", pw, "Abc12!y", "0888"); toast(R.string.password_dont_match)
        step1(r1, "new@example.com", "abc12!x", "abc12!x", "0888"); toast(R.string.password_requirements)
        step1(r1, "new.example.com", pw, pw, "0888"); toast(R.string.enter_valid_email)
        step1(r1, "new@example.com", pw, pw, "+359888")
        val r2 = Host.next(r1) as Registration2Activity
        // Registration step 2 gets the email, the password and the phone exactly as typed.
        assertEquals(listOf("new@example.com", pw, "+359888"), listOf(r2.mail, r2.password, r2.userPhoneNumber))
    }

    @Test fun e8_registrationStep2CreatesAccountWithTrackerThenModeScreen() {
        val mail = "new${System.nanoTime()}@example.com"
        // Builds a unique ten-character tracker id. "9" is followed by nanoTime modulo 10^9, which
        // is up to nine digits, and padEnd fills the rest with '0'. For example, a remainder of
        // 12345 gives "912345", then "9123450000".
        val id = "9${System.nanoTime() % 1_000_000_000L}".padEnd(10, '0')
        val r1 = registration1()
        step1(r1, mail, pw, pw, "+359 888 000 333")
        val r2 = Host.next(r1)
        r2.type(R.id.etTrackerID, "1234567890"); r2.type(R.id.etTrackerName, "Rex"); r2.type(R.id.etDevicePhoneNumber, "0888")
        // 1234567890 already has an owner on the test server, so step 2 refuses it; the scan below
        // replaces it with the fresh id.
        r2.tap(R.id.buttonNextStepRegistration2); toast(R.string.tracker_has_owner)
        r2.tap(R.id.ivQRcodeScanner)
        val scan = shadowOf(r2).nextStartedActivityForResult
        shadowOf(r2).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, id))
        Host.phonebook()
        r2.tap(R.id.ivPhonebookForDevicePhoneNumber)
        val pick = shadowOf(r2).nextStartedActivityForResult
        // The picked contact's number becomes the tracker phone, which the server stores as
        // 00359888123456.
        shadowOf(r2).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
        r2.tap(R.id.sivProfileImageInRegistration)
        Host.cropPicture(r2)
        r2.tap(R.id.buttonNextStepRegistration2)
        Host.waitFor("the account") { r2.isFinishing }
        val account = Host.server.accounts[mail]!!
        assertEquals(listOf(id), account.trackers)
        // The tracker is created with the typed nickname and the phone from the contact.
        assertEquals(listOf("Rex", "00359888123456"), Host.server.trackers[id]!!.let { listOf(it.nickname, it.phone) })
        // The account phone is stored with "+" turned into "00" and its spaces removed.
        assertEquals("00359888000333", account.phone)
        assertTrue(prefs.getBoolean(app, "hasToken", false))
        // The profile image is saved to a file whose path is stored under a key ending in the
        // tracker id.
        assertTrue(File(prefs.getString(app, "profile_image_path$id", "")!!).length() > 0)
        // The new user's agreement reaches the server after the account exists, so the test waits
        // for version 1 under the new email.
        Host.waitFor("the agreement") { Host.server.agreements["mykispot_generic|$mail"] == 1 }
        val mode = Host.next(r2) as ChooseFunctionalityActivity
        assertEquals(id, mode.intent.getStringExtra("idOfTracker"))
        assertTrue(mode.shown(R.id.succReg))
    }

    @Test fun e9_chooseFunctionalitySendsModeThenHome() {
        // An account created with an empty mode, so the mode screen has a mode to set.
        val (user, id) = Host.account(mode = "")
        Token.bakeToken(user, pw)
        val c = Robolectric.buildActivity(ChooseFunctionalityActivity::class.java,
            Intent(app, ChooseFunctionalityActivity::class.java).putExtra("idOfTracker", id)).setup().get()
        c.tap(R.id.buttonNextStep); toast(R.string.you_must_choose_mode)
        // The options act as one radio group: tapping SOS after PET leaves only SOS checked.
        c.tap(R.id.rlPET); c.tap(R.id.rlSOS)
        assertEquals(listOf(false, false, true), listOf(R.id.radioButtonAsset, R.id.radioButtonPet, R.id.radioButtonSos)
            .map { c.findViewById<RadioButton>(it).isChecked })
        c.tap(R.id.buttonNextStep)
        Host.waitFor("home") { c.isFinishing }
        // The chosen mode reaches the server as "sos" before home opens.
        assertEquals("sos", Host.server.trackers[id]!!.mode)
        assertEquals(HomeActivity::class.java.name, shadowOf(c).nextStartedActivity.component!!.className)
    }

    @Test fun e10_supportDialogFromLoginForgotPasswordAndRegistration() {
        val (user, _) = Host.account()
        // The server password changes while the stored token still holds the old one, so the saved
        // session fails and MainActivity finishes and opens login.
        Host.server.accounts[user]!!.password = "Changed1!"
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        prefs.putString(app, "languageChosen", "en")
        prefs.putBoolean(app, "hasUserChosenLanguage", true)
        prefs.putBoolean(app, "hasToken", true)
        prefs.putString(app, "username", user)
        prefs.putString(app, "token", Base64.encodeToString("$user:$pw".toByteArray(), Base64.NO_WRAP))
        val main = main()
        Host.waitFor("the failed session") { main.isFinishing }
        val login = Host.next(main) as LoginActivity
        login.tap(R.id.supportInLogin)
        var dialog = ShadowDialog.getLatestDialog()
        // The support dialog loads a URL that carries the user and tracker as JSON query
        // parameters, plus the language.
        val url = Uri.parse(shadowOf(dialog.findViewById<WebView>(R.id.wv_support)).lastLoadedUrl)
        assertEquals(user, JSONObject(url.getQueryParameter("user")!!).getString("email"))
        assertEquals(TrackerInformationHandler.selectedTracker.id, JSONObject(url.getQueryParameter("watch")!!).getString("ID"))
        assertEquals("en", url.getQueryParameter("language"))
        // The login loading indicator stays visible while the dialog is open and hides when it
        // closes.
        assertTrue(login.shown(R.id.loadingIndicatorInLogin))
        dialog.findViewById<View>(R.id.iv_close).performClick()
        assertFalse(dialog.isShowing); assertFalse(login.shown(R.id.loadingIndicatorInLogin))
        login.tap(R.id.buttonForgotPassword)
        login.supportFragmentManager.findFragmentByTag("forgotPassFragment")!!.requireView().tap(R.id.supportInForgotPass)
        dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The Back key closes the support dialog opened from the forgot-password panel.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(dialog.isShowing)
        val r1 = Robolectric.buildActivity(Registration1Activity::class.java).setup().get()
        r1.tap(R.id.supportInRegister1)
        dialog = ShadowDialog.getLatestDialog()
        // Registration step 1 shows its own loading indicator with the dialog, and hides it again
        // on close.
        assertTrue(dialog.isShowing && r1.shown(R.id.loadingIndicatorInRegister1))
        dialog.findViewById<View>(R.id.iv_close).performClick()
        assertFalse(dialog.isShowing || r1.shown(R.id.loadingIndicatorInRegister1))
    }

    @Test fun passwordRuleNeedsDigitLowerUpperSymbolNoSpaceSixChars() {
        val r1 = Robolectric.buildActivity(Registration1Activity::class.java).setup().get()
        // Each password breaks one rule: no uppercase, no lowercase, no digit, no symbol, a space,
        // and five characters.
        for (p in listOf("abc12!x", "ABC12!X", "Abcde!x", "Abc123x", "Ab 12!x", "Ab1!x")) {
            step1(r1, "a@example.com", p, p, "0888"); toast(R.string.password_requirements)
        }
        // A non-ASCII symbol counts as a symbol, and six characters is the shortest length
        // accepted.
        for (p in listOf("Abc12€x", "Zz9#zz")) {
            step1(r1, "a@example.com", p, p, "0888")
            // A password that passes is handed to step 2 as the "password" extra.
            assertEquals(p, Host.next(r1).intent.getStringExtra("password"))
        }
    }

    @Test fun bakeIdKeepsTenCutsFifteenRefusesOthers() {
        // Ten characters are kept as they are.
        assertEquals("1234567890", Utils.bakeID(app, "1234567890", app.resources))
        // Fifteen characters give the ten between the four-letter prefix and the last character.
        assertEquals("1234567890", Utils.bakeID(app, "MKSP12345678909", app.resources))
        // null gives the empty string with no toast, while a wrong length such as eleven gives the
        // empty string and a not_right_id toast.
        assertEquals("", Utils.bakeID(app, null, app.resources))
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals("", Utils.bakeID(app, "12345678901", app.resources)); toast(R.string.not_right_id)
    }

    @Test fun serverErrorStringsMapToTheirMessages() {
        // The error body is given as a 400 response with a JSON "err" field.
        fun err(e: String) = Utils.handleErrorOnRequest(app, Response.error<com.google.gson.JsonObject>(400, "{\"err\":\"$e\"}".toResponseBody()), app.resources)
        err("id not online"); toast(R.string.tracker_isnt_online)
        err("username already used"); toast(R.string.email_already_registered)
        err("watch id already used"); toast(R.string.tracker_has_owner)
        err("this watchId is used, no watchOwner provided"); toast(R.string.tracker_has_owner)
        // Any unknown error text falls back to problem_sending_command.
        err("something else"); toast(R.string.problem_sending_command)
        err("unauthorized"); toast(R.string.no_such_user)
        prefs.putBoolean(app, "hasToken", true)
        // With a session token already stored, "unauthorized" shows no toast.
        err("unauthorized"); assertNull(ShadowToast.getTextOfLatestToast())
        val body = JsonParser.parseString("{\"isok\":false,\"data\":{\"err\":\"username already used\"},\"err\":\"id not online\"}").asJsonObject
        // A success body with "isok" false is handled as an error, and the top-level "err" wins
        // over data.err.
        Utils.handleErrorOnRequest(app, Response.success(body), app.resources); toast(R.string.tracker_isnt_online)
        fun ok(json: String) = Utils.handleErrorOnRequest(app, Response.success(JsonParser.parseString(json).asJsonObject), app.resources)
        // With "data" as an array, the top-level "err" is still read.
        ok("{\"isok\":false,\"data\":[],\"err\":\"id not online\"}"); toast(R.string.tracker_isnt_online)
        // When the top-level "err" is null, data.err is used instead.
        ok("{\"isok\":false,\"data\":{\"err\":\"username already used\"},\"err\":null}"); toast(R.string.email_already_registered)
    }
}
