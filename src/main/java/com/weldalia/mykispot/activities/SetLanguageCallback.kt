package com.weldalia.mykispot.activities

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of telling the tracker which language to use for notifications; nothing waits for it.
 */
internal class SetLanguageCallback : Callback<JsonObject> {
    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {}

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
}
