/*
 * Sends this device's push token, its stored device id, the username and the ids of all known
 * trackers to the notifications server, and asks that server to drop the device, or one tracker
 * for it. Every call goes through send, which enqueues the request and runs its success action
 * only when the reply body has "isok" true; network failures and false replies do nothing. The
 * "is_reg_for_notif" flag links the calls: a confirmed registration sets it, unregisterFCM clears
 * it, and an unforced registration returns early while it is set.
 */
package com.weldalia.mykispot

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Registers this device's push token with the push server, and unregisters it; failures are silent. */
object NotificationsHandler {
    private val preferences = MyPreferences()

    private fun api() = RetrofitInstance.getRetrofitInstanceForNotifications().create(ApiInterface::class.java)

    /**
     * A missing device id becomes the empty string and is sent as is.
     */
    private fun deviceId(context: Context) = preferences.getString(context, "UUID", "") ?: ""

    private fun send(call: Call<JsonObject>, ok: () -> Unit = {}) = call.enqueue(object : Callback<JsonObject> {
        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            // A null body, a missing "isok" or a false value all skip ok().
            if (response.body()?.get("isok")?.asBoolean == true) ok()
        }

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
    })

    // Unforced calls (every tracker refresh) register only while "is_reg_for_notif" is false.
    fun getFcmTokenAndRegisterToOurServer(context: Context, permissions: String, force: Boolean) {
        if (!force && preferences.getBoolean(context, "is_reg_for_notif", false)) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            val userData = JSONObject().put("username", preferences.getString(context, "username", ""))
                .put("watchId", JSONArray(TrackerInformationHandler.getAllTrackers().map { it.id }))
            send(api().registerForNotifications(token, deviceId(context), permissions, "", "", userData.toString(), "0", "")) {
                preferences.putBoolean(context, "is_reg_for_notif", true)
            }
        }
    }

    fun unregisterFCM(context: Context) {
        // The flag is cleared before the request goes out, so it stays cleared even when the
        // server call fails, and the next unforced registration runs again.
        preferences.putBoolean(context, "is_reg_for_notif", false)
        send(api().unregisterForNotifications(deviceId(context)))
    }

    fun unregisterFCMOneDevice(context: Context, trackerId: String) =
        send(api().unregisterForNotificationOneDevice(deviceId(context), trackerId, "watchId"))
}
