package com.weldalia.tcpp

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.weldalia.tcpp.helpers.VolleySingleton
import org.json.JSONObject

/** Terms and privacy acceptance against the terms server; TCAndPPActivity shows the texts. */
class TCAndPP {
    // Agree background, Agree text, Decline background, Decline text.
    private val colors = arrayOf("#009490", "#FFFFFF", "#8B2E27", "#FFFFFF")

    fun setColorAgree(background: String, text: String) {
        colors[0] = background
        colors[1] = text
    }

    fun setColorDecline(background: String, text: String) {
        colors[2] = background
        colors[3] = text
    }

    // The caller gets onActivityResult(666, RESULT_OK) once the user has agreed to the current version.
    fun startOnLogin(activity: Activity, username: String?, language: String?) =
        activity.startActivityForResult(intent(activity, LOGIN, username, language), 666)

    fun startTCAndPPOnStartRegister(activity: Activity, language: String?) {
        if (!isNewUserAgreed()) activity.startActivity(intent(activity, REGISTER, null, language))
    }

    fun isNewUserAgreed() = newUserVersion != null

    // Records the new user's agreement for the account just made.
    fun onConfirmRegistration(activity: Activity, username: String, language: String?) {
        val version = newUserVersion ?: return
        newUserVersion = null
        agree(activity, username, version) {}
    }

    fun readTC(activity: Activity?, username: String?, language: String?) =
        activity?.let { it.startActivity(intent(it, TC, username, language)) }

    fun readPP(activity: Activity?, username: String?, language: String?) =
        activity?.let { it.startActivity(intent(it, PP, username, language)) }

    private fun intent(activity: Activity, mode: Int, username: String?, language: String?) =
        Intent(activity, TCAndPPActivity::class.java).putExtra("mode", mode).putExtra("username", username ?: "")
            .putExtra("language", if (language.isNullOrEmpty()) "en" else language).putExtra("colors", colors)

    companion object {
        internal const val LOGIN = 0
        internal const val REGISTER = 1
        internal const val TC = 2
        internal const val PP = 3

        // Version of the terms a new user agreed to before registering; null until then.
        internal var newUserVersion: Int? = null

        private fun prefs(ctx: Context) = ctx.getSharedPreferences("tcpp", Context.MODE_PRIVATE)

        fun setSlug(ctx: Context, slug: String) = prefs(ctx).edit().putString("slug", slug).apply()

        internal fun slug(ctx: Context) = prefs(ctx).getString("slug", "") ?: ""

        // Hands done() the answer when "isok" is true, else null.
        internal fun request(ctx: Context, method: Int, path: String, body: JSONObject?, done: (JSONObject?) -> Unit) =
            VolleySingleton.getInstance(ctx).addToRequestQueue(JsonObjectRequest(method,
                System.getProperty("tcpp.url", "https://tcpp.example/api/") + path, body,
                { done(if (it.optBoolean("isok")) it else null) }, { done(null) }))

        internal fun agree(ctx: Context, username: String, version: Int, done: (JSONObject?) -> Unit) =
            request(ctx, Request.Method.POST, "agreement",
                JSONObject().put("slug", slug(ctx)).put("username", username).put("version", version), done)
    }
}
