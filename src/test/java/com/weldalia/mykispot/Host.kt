package com.weldalia.mykispot

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.weldalia.mykispot.activities.HomeActivity
import com.weldalia.mykispot.activities.MainActivity
import com.weldalia.standin.Account
import com.weldalia.standin.StandInServer
import com.weldalia.standin.Tracker
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import java.io.File

/** The host's part, as a device does it: the stand-in server, the Dalvik VM name, the main looper, started activities. */
object Host {
    val server: StandInServer by lazy {
        System.setProperty("java.vm.name", "Dalvik")
        StandInServer().start().also { it.pointAppHere() }
    }
    private var accounts = 0

    /** Idles the main looper until [done] holds, for at most 15 s. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Starts the activity that [from] asked for, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** Starts [cls] as the system would; close() ends it. */
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get()

    val opened = ArrayList<ActivityController<*>>()

    /** Ends the test as a user leaving: what is in flight lands, then every screen started through Host is closed. */
    fun close() {
        quiet()
        opened.forEach { if (!it.get().isDestroyed) it.close() }
        opened.clear()
    }

    /** The texts (and descriptions) of the visible views under [view]. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOfNotNull(view.contentDescription?.toString())
    }

    /** A new account on the server owning one tracker (reporting as the seed's [device]), agreed to the terms. */
    fun account(mode: String = "pet", device: String = "1234567890"): Pair<String, String> {
        val user = "user${++accounts}.${System.nanoTime() % 100000}@example.com"
        val id = (1_000_000_000L + System.nanoTime() % 8_000_000_000L).toString()
        server.accounts[user] = Account("Abc12!x", "00359888000111", mutableListOf(id))
        server.trackers[id] = Tracker(user, "Tracker $accounts", "00359888000222", mode)
        server.devices[id] = server.device(device)
        server.agreements["mykispot_generic|$user"] = 1
        return user to id
    }

    /** Opens home as a returning user with a stored session: MainActivity logs in, passes the terms check, opens home. */
    fun home(user: String = account().first): HomeActivity {
        val context = RuntimeEnvironment.getApplication()
        val prefs = MyPreferences()
        prefs.putBoolean(context, "hasUserChosenLanguage", true)
        prefs.putString(context, "languageChosen", "en")
        prefs.putBoolean(context, "hasToken", true)
        prefs.putString(context, "username", user)
        prefs.putString(context, "password", "Abc12!x")
        prefs.putString(context, "token", Base64.encodeToString("$user:Abc12!x".toByteArray(), Base64.NO_WRAP))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var terms: ShadowActivity.IntentForResult? = null
        waitFor("the terms check") {
            while (terms == null) terms = (shadowOf(main).nextStartedActivityForResult ?: break).takeIf { it.intent.component != null }
            terms != null
        }
        val intent = terms!!.intent
        val check = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        waitFor("the terms answer") { check.isFinishing }
        shadowOf(main).receiveResult(intent, shadowOf(check).resultCode, shadowOf(check).resultIntent)
        val home = next(main) as HomeActivity
        waitFor("the trackers") { home.findViewById<Spinner>(R.id.spinnerForTrackersNames).adapter != null }
        quiet()
        return home
    }

    /** The phone book, with one contact and one number, as the device's contacts provider. */
    class Phonebook : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply { addRow(arrayOf("Rex", "+359 888 123 456")) }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    fun phonebook() = Robolectric.setupContentProvider(Phonebook::class.java, ContactsContract.AUTHORITY)

    /** The user picks a photo and crops it: the picture [caller] asked for is handed back to it. */
    fun cropPicture(caller: Activity) {
        val ask = shadowOf(caller).nextStartedActivityForResult
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, ask.intent).setup().get()
        val pick = shadowOf(crop).nextStartedActivityForResult
        val photo = File(crop.cacheDir, "photo.jpg")
        photo.outputStream().use { Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(crop).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        ((crop.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        shadowOf(caller).receiveResult(ask.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    /** Idles the main looper until nothing has arrived on it for half a second (answers in flight land now), 8 s at most. */
    fun quiet() {
        var calm = 0
        val end = System.currentTimeMillis() + 8000
        while (calm < 6 && System.currentTimeMillis() < end) {
            Thread.sleep(80)
            val looper = shadowOf(Looper.getMainLooper())
            if (looper.isIdle) calm++ else { calm = 0; looper.idle() }
        }
    }
}
