/*
 * Declares the HTTP endpoints of a remote account and tracker service as a Retrofit interface.
 * Retrofit builds an implementation from these annotations when the interface is created from a
 * Retrofit instance, such as one that RetrofitInstance builds. Each method only builds a
 * Call<JsonObject>, and nothing is sent until the caller executes or enqueues it. The response
 * body is parsed into a Gson JSON tree. Relative paths such as "user" have no leading slash, so
 * they resolve under the base URL's path prefix. Most tracker calls take a header map from the
 * caller and a tracker id as a query parameter.
 */
package com.weldalia.mykispot

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiInterface {

    /**
     * Gson serializes the map as a flat JSON object of string keys and values, which becomes the
     * request body.
     */
    @Headers("Content-Type:application/json")
    @POST("user")
    fun registerUser(@Body user: HashMap<String,String>): Call<JsonObject>

    /**
     * There is no body parameter, so the request carries only what the caller puts in the header
     * map, and Retrofit sends an empty body with this POST.
     */
    @Headers("Content-Type:application/json")
    @POST("user/login")
    fun login(@HeaderMap headers: Map<String, String>): Call<JsonObject>

    /**
     * The fields go into an application/x-www-form-urlencoded body. A null trackerId drops the
     * watchId field rather than sending it empty.
     */
    @FormUrlEncoded
    @POST("reset/password")
    @Headers("Accept-Encoding:gzip")
    fun resetPassword(@Field("username") username: String,
                      @Field("watchId") trackerId: String?,
                    @Field("mail") mail: String): Call<JsonObject>

    /**
     * All four fields are non-null and are sent on every call, together with the caller's headers.
     */
    @FormUrlEncoded
    @POST("user/edit")
    @Headers("Accept-Encoding:gzip")
    fun changePassword(@HeaderMap headers: Map<String, String>,
                       @Field("username") username: String,
                       @Field("userPhone") userPhone: String,
                       @Field("password") password: String,
                       @Field("mail") mail: String): Call<JsonObject>

    /**
     * Every field is a non-null String, so flags such as is_huawei must be passed as text and none
     * of them can be left out.
     */
    @FormUrlEncoded
    @POST("register")
    @Headers("Accept-Encoding:gzip")
    fun registerForNotifications(@Field("register_id") register_id: String,
                                  @Field("device_id") device_id: String,
                                  @Field("permissions") permissions: String,
                                  @Field("sim") sim: String,
                                  @Field("imsi") imsi: String,
                                  @Field("user_data") user_data: String,
                                  @Field("is_huawei") is_huawei: String,
                                 @Field("huawei_project") huawei_project: String): Call<JsonObject>


    /**
     * Sends only the device id, unlike unregister_by_param below, which also sends a tracker value
     * and name.
     */
    @FormUrlEncoded
    @POST("unregister")
    @Headers("Accept-Encoding:gzip")
    fun unregisterForNotifications(@Field("device_id") device_id: String): Call<JsonObject>


    @FormUrlEncoded
    @POST("unregister_by_param")
    @Headers("Accept-Encoding:gzip")
    fun unregisterForNotificationOneDevice(@Field("device_id") deviceId: String,
                                    @Field("value") trackerValue: String,
                                    @Field("name") trackerName: String): Call<JsonObject>

    /**
     * A GET with no query parameters, so the request carries nothing but the caller's headers.
     */
    @GET("user/delete")
    @Headers("Content-Type:application/json")
    fun deleteAccount(@HeaderMap headers: Map<String, String>): Call<JsonObject>

    @GET("watch")
    @Headers("Content-Type:application/json")
    fun getTrackersID(@HeaderMap headers: Map<String, String>): Call<JsonObject>

    /**
     * If id is null, the id query is omitted and the request goes to watch/app-data with no
     * parameters.
     */
    @GET("watch/app-data")
    @Headers("Content-Type:application/json")
    fun getTrackerInformation(@HeaderMap headers: Map<String, String>, @Query("id") id: String?):Call<JsonObject>

    /**
     * The new tracker's fields are sent as a JSON object body built from the map, as in
     * registerUser.
     */
    @Headers("Content-Type:application/json")
    @POST("watch")
    fun addNewTrackerToAccount(@HeaderMap headers: Map<String, String>, @Body newTracker: HashMap<String,String>): Call<JsonObject>

    @Headers("Content-Type:application/json")
    @POST("watch/edit")
    fun changeTrackerNameOrPhone(@HeaderMap headers: Map<String, String>,
                                 @Body trackerNewInformation: HashMap<String,String>): Call<JsonObject>

    /**
     * Deletion is done with a GET carrying the id as a query parameter, not with a DELETE request.
     */
    @GET("watch/delete")
    @Headers("Content-Type:application/json")
    fun deleteTracker(@HeaderMap headers: Map<String, String>, @Query("id") id: String?): Call<JsonObject>

    /**
     * id and phone are both nullable, and each null one is omitted from the query string.
     */
    @GET("watch/call")
    @Headers("Content-Type:application/json")
    fun makeTrackerForceCallNumber(@HeaderMap headers: Map<String, String>,
                                 @Query("id") id: String?, @Query("phone") phoneNumberToBeCalled:String?): Call<JsonObject>
    @GET("watch/find")
    @Headers("Content-Type:application/json")
    fun findTracker(@HeaderMap headers: Map<String, String>, @Query("id") id: String?): Call<JsonObject>

    /**
     * setCallVolume and setVolume take the same parameters but target callvolset and ringvolset
     * respectively.
     */
    @GET("watch/callvolset")
    @Headers("Content-Type:application/json")
    fun setCallVolume(@HeaderMap headers: Map<String, String>,
                       @Query("id") id: String?, @Query("volume") volume: String): Call<JsonObject>

    @GET("watch/ringtone")
    @Headers("Content-Type:application/json")
    fun setRingtone(@HeaderMap headers: Map<String, String>,
                      @Query("id") id: String?, @Query("ringtone") ringtone: String): Call<JsonObject>

    @GET("watch/ringvolset")
    @Headers("Content-Type:application/json")
    fun setVolume(@HeaderMap headers: Map<String, String>,
                     @Query("id") id: String?, @Query("volume") volume: String): Call<JsonObject>


    /**
     * Sends up to four silence periods. Each null period is dropped, so passing only period1 sends
     * a single period query.
     */
    @GET("watch/silencetime")
    @Headers("Content-Type:application/json")
    fun setDND(@HeaderMap headers: Map<String, String>,
                     @Query("id") id: String?,
               @Query("period1") period1: String?,
                @Query("period2") period2: String?,
                @Query("period3") period3: String?,
                @Query("period4") period4: String?): Call<JsonObject>

    /**
     * batterySave, addSafeZone and changeLanguage build identical requests to watch/save-settings.
     * Only the key and val the caller passes tell the settings apart; the method chosen makes no
     * difference to the request.
     */
    @GET("watch/save-settings")
    @Headers("Content-Type:application/json")
    fun batterySave(@HeaderMap headers: Map<String, String>,
                    @Query("id") id: String?,
                    @Query("key") key: String?,
                    @Query("val") value: String?): Call<JsonObject>

    @GET("watch/save-settings")
    @Headers("Content-Type:application/json")
    fun addSafeZone(@HeaderMap headers: Map<String, String>,
                    @Query("id") id: String?,
                    @Query("key") key: String?,
                    @Query("val") value: String?): Call<JsonObject>

    /**
     * num and phone are sent as separate queries, and either one is dropped when null.
     */
    @GET("watch/sos")
    @Headers("Content-Type:application/json")
    fun addSosNumber(@HeaderMap headers: Map<String, String>,
                    @Query("id") id: String?,
                    @Query("num") number: String?,
                    @Query("phone") phoneNumber: String?): Call<JsonObject>

    /**
     * Sends the whitelist value plus up to five phone slots. Null slots are omitted, so setting
     * only phone1 and phone2 sends two phone queries.
     */
    @GET("watch/whitelist")
    @Headers("Content-Type:application/json")
    fun addWhitelistNumbers(@HeaderMap headers: Map<String, String>,
                     @Query("id") id: String?,
                     @Query("whitelist") number: String?,
                     @Query("phone1") phoneNumber1: String?,
                     @Query("phone2") phoneNumber2: String?,
                    @Query("phone3") phoneNumber3: String?,
                    @Query("phone4") phoneNumber4: String?,
                    @Query("phone5") phoneNumber5: String?): Call<JsonObject>

    /**
     * The mode value is passed through as given, and a null mode sends the request with only the
     * id.
     */
    @GET("watch/mode")
    @Headers("Content-Type:application/json")
    fun setMode(@HeaderMap headers: Map<String, String>,
                    @Query("id") id: String?,
                    @Query("mode") mode: String?): Call<JsonObject>

    @GET("watch/profile")
    @Headers("Content-Type:application/json")
    fun changeSoundProfile(@HeaderMap headers: Map<String, String>,
                @Query("id") id: String?,
                @Query("profile") profile: String?): Call<JsonObject>


    @GET("watch/save-settings")
    @Headers("Content-Type:application/json")
    fun changeLanguage(@HeaderMap headers: Map<String, String>,
                                @Query("id") id: String?,
                                @Query("key") key: String?,
                       @Query("val") value: String?): Call<JsonObject>

    @GET("watch/led")
    @Headers("Content-Type:application/json")
    fun turnOnLedParty(@HeaderMap headers: Map<String, String>,
                       @Query("id") id: String?,
                       @Query("status") status: String?): Call<JsonObject>


    /**
     * Sends up to three alarm queries, and each null alarm is left out.
     */
    @GET("watch/remind")
    @Headers("Content-Type:application/json")
    fun setAlarms(@HeaderMap headers: Map<String, String>,
                  @Query("id") id: String?,
                  @Query("alarm1") alarm1: String?,
                  @Query("alarm2") alarm2: String?,
                  @Query("alarm3") alarm3: String?): Call<JsonObject>

    /**
     * A null day omits the day query and leaves the choice of day to the server's defaults.
     */
    @GET("watch/history/position")
    @Headers("Content-Type:application/json")
    fun getTrackerHistoryPosition(@HeaderMap headers: Map<String, String>,
                                  @Query("id") id: String?,
                                  @Query("day") day: String?): Call<JsonObject>

    @GET("watch/history/events")
    @Headers("Content-Type:application/json")
    fun getEvents(@HeaderMap headers: Map<String, String>, @Query("id") id: String?):Call<JsonObject>


    /**
     * Uses the same path as statisticPetForDay but never sends a day query.
     */
    @GET("watch/history/steps")
    @Headers("Content-Type:application/json")
    fun statisticPetAll(@HeaderMap headers: Map<String, String>, @Query("id") id: String?):Call<JsonObject>

    @GET("watch/history/steps")
    @Headers("Content-Type:application/json")
    fun statisticPetForDay(@HeaderMap headers: Map<String, String>,
                       @Query("id") id: String?, @Query("day") day: String?):Call<JsonObject>

    @GET("watch/poweroff")
    @Headers("Content-Type:application/json")
    fun powerOffTracker(@HeaderMap headers: Map<String, String>,
                        @Query("id") id: String?):Call<JsonObject>

    /**
     * The four sendCommand methods differ only in the number in the test/audio path.
     */
    @GET("test/audio/1")
    @Headers("Content-Type:application/json")
    fun sendCommand1(@HeaderMap headers: Map<String, String>,
                                @Query("id") id: String?):Call<JsonObject>

    @GET("test/audio/2")
    @Headers("Content-Type:application/json")
    fun sendCommand2(@HeaderMap headers: Map<String, String>,
                     @Query("id") id: String?):Call<JsonObject>

    @GET("test/audio/3")
    @Headers("Content-Type:application/json")
    fun sendCommand3(@HeaderMap headers: Map<String, String>,
                     @Query("id") id: String?):Call<JsonObject>

    @GET("test/audio/4")
    @Headers("Content-Type:application/json")
    fun sendCommand4(@HeaderMap headers: Map<String, String>,
                     @Query("id") id: String?):Call<JsonObject>

    /**
     * restartTracker calls watch/reset, while resetTracker below calls watch/factory, so the
     * method names do not map one-to-one onto the paths.
     */
    @GET("watch/reset")
    @Headers("Content-Type:application/json")
    fun restartTracker(@HeaderMap headers: Map<String, String>, @Query("id") id: String?): Call<JsonObject>

    @GET("watch/factory")
    @Headers("Content-Type:application/json")
    fun resetTracker(@HeaderMap headers: Map<String, String>, @Query("id") id: String?): Call<JsonObject>

    /**
     * duration is sent as text, and a null duration is omitted from the query.
     */
    @GET("watch/rtt")
    @Headers("Content-Type:application/json")
    fun startRealTimeTracking(@HeaderMap headers: Map<String, String>,
                              @Query("id") id: String?,
                              @Query("duration") duration: String?):Call<JsonObject>

}
