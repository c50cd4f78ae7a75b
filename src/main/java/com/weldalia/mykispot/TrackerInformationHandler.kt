/*
 * Keeps one shared record of the user's trackers and fills it from the server through Retrofit
 * calls. getIdsAndNamesOfTrackers first rebuilds trackersWithoutInformation from the id and
 * nickname list, then starts one getTrackerInformation request per tracker. Each successful detail
 * reply writes into the matching entry and copies the whole list into trackers, which the
 * selection getters read. getTrackerHistoryPositionWithDate is a separate request that turns one
 * day of positions into HistoryPoint objects. All requests are queued asynchronously, so results
 * reach callers only through the ship or statusOfRequest callbacks, and the lists can change
 * between a request and its reply.
 */
package com.weldalia.mykispot

import android.util.Log
import com.weldalia.mykispot.activities.HomeActivity
import com.weldalia.mykispot.models.HistoryPoint
import com.weldalia.mykispot.models.TrackerInformation
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * All state lives in the companion object, so every caller shares one set of lists and one
 * selection.
 */
class TrackerInformationHandler {

    companion object{

        /**
         * Working list that getIdsAndNamesOfTrackers builds and detail replies fill in place; its
         * order sets the indices found by setIndexOfSelectedTrackerFromID.
         */
        private var trackersWithoutInformation =  ArrayList<TrackerInformation>()

        /**
         * List read by the UI getters; it is replaced by a fresh copy rather than edited, so a
         * reference taken earlier keeps the older contents.
         */
        var trackers =  ArrayList<TrackerInformation>()
        /**
         * Used only so that getSelectedTracker can ask the home screen to reselect index 0 when
         * the stored index is out of range.
         */
        private var homeActivity: HomeActivity? = null
        @JvmField var selectedTrackerIndex = 0

        /**
         * Log tag shared by the failure messages below.
         */
        var TIHP = "TrackerInformationHandlerProblem"

        /**
         * Held only while the id list is cleared and its request is queued; the reply runs later,
         * after withLock has returned.
         */
        private val lockGettingTrackers = ReentrantLock()
        /**
         * Separate from lockGettingTrackers, so a detail request can be started from inside the
         * id-list reply.
         */
        private val lockUpdatingTrackers = ReentrantLock()


        fun getTrackersWithoutInformation(): ArrayList<TrackerInformation> {
            // Returns the live list, not a copy, so a caller's changes affect the shared state.
            return trackersWithoutInformation
        }

        fun setTrackersWithoutInformation(list:ArrayList<TrackerInformation>){
            // Replaces the reference; detail replies then search and write into the list passed
            // here.
            trackersWithoutInformation=list
        }


        /**
         * A later call replaces the earlier screen.
         */
        fun setHomeActivity(activity: HomeActivity){
            homeActivity = activity
        }

        // A closed home screen is let go, unless a newer one has taken its place.
        fun releaseHomeActivity(activity: HomeActivity){
            if (homeActivity == activity) homeActivity = null
        }

        fun setNewSelectedTrackerIndex(newValue: Int) {
            // There is no range check here; getSelectedTracker copes with an index past the end.
            selectedTrackerIndex = newValue
        }

        //returns selected tracker index
        fun getSelectedTrackerIndex(): Int {
             return selectedTrackerIndex

        }

        //sets the selected tracker by ID
        fun setIndexOfSelectedTrackerFromID(id: String?) {
            // Example: with ids a, b, c, the id c gives 2, while a null or unknown id falls
            // through to 0. The search runs over trackersWithoutInformation, whose order matches
            // trackers after each copy.
            if (id != null) {
                for (i in trackersWithoutInformation.indices) {
                    if (trackersWithoutInformation[i].id == id) {
                        selectedTrackerIndex = i
                        return
                    }
                }
            }
            selectedTrackerIndex = 0
        }



        //returns selected tracker
        fun getSelectedTracker(): TrackerInformation {
            return try {
                // An empty list gives a blank TrackerInformation instead of throwing; a stale
                // index past the end is caught below.
                if (trackers.isNotEmpty()) trackers[selectedTrackerIndex] else TrackerInformation("", "")
            } catch (IOBE: IndexOutOfBoundsException) {
                // Resets the selection through the home screen if one is registered; this call
                // still returns the blank value.
                homeActivity?.selectNewTracker(0)
                TrackerInformation("", "")
            }

        }

        val selectedTracker: TrackerInformation @JvmName("selectedTrackerProp") get() = getSelectedTracker()
        val allTrackers: ArrayList<TrackerInformation> @JvmName("allTrackersProp") get() = trackers

        //return all trackers it has
        fun getAllTrackers(): ArrayList<TrackerInformation> {
            return trackers
        }



        //clears all trackers
        fun clearAllTrackers() {
            // Swaps in a new empty list; lists already handed out keep their entries.
            trackers = ArrayList()
        }

        //return tracker with certain index
        fun getTrackerWithIndex(index: Int): TrackerInformation {
            // Throws IndexOutOfBoundsException outside 0 until size, unlike getSelectedTracker.
            return trackers[index]
        }



        /**
         * Fetches details for one tracker and writes them into its entry. ship(true) is sent only
         * after a 200 reply with isok true whose tracker is still listed; every other outcome
         * sends ship(false).
         */
        fun getTrackerInformation(id: String, ship: (requestMade: Boolean) -> Unit) {

            lockUpdatingTrackers.withLock {
                var indexOfTrackerWithThatID = -1
                // The loop has no break, so with duplicate ids the last match wins; this index
                // only decides whether the request is sent.
                for(i in trackersWithoutInformation.indices){
                    if(trackersWithoutInformation[i].id == id)indexOfTrackerWithThatID = i
                }
                if(indexOfTrackerWithThatID < 0){
                    Log.d(TIHP, "noSuchTracker")
                    // An unknown id is answered at once, without a network call.
                    return ship(false)
                }
                Log.d("gettingTrackerInfo", indexOfTrackerWithThatID.toString())

                val apiInterface = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)


                apiInterface.getTrackerInformation(Token.getAuthorization(),id).enqueue(object : Callback<JsonObject>{
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        ship(false)
                        Log.d(TIHP, "badRequest")
                    }
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                        val body = response.body()
                        val isOK = body?.get("isok")?.asBoolean

                        // Both the status and the body's isok flag must pass; a 200 reply with
                        // isok false or absent counts as failure.
                        if(response.code() == 200 && isOK == true) {
                            val data = body?.getAsJsonObject("data")

                            val current = data?.getAsJsonObject("current")
                            val commandsObj = data?.getAsJsonObject("commands")

                            val settingsObj = data?.getAsJsonObject("settings")

                            val positionObj = current?.getAsJsonObject("position")
                            // The list may have been reloaded meanwhile, so the index is looked up again.
                            indexOfTrackerWithThatID = trackersWithoutInformation.indexOfFirst { it.id == id }
                            // If the tracker is gone from the reloaded list, the reply is dropped
                            // and nothing is written.
                            if (indexOfTrackerWithThatID < 0){
                                ship(false)
                                Log.d(TIHP, "noTrackersInArray")
                                return

                            }
                            // A position is stored only when both coordinates exist. For example,
                            // latitude "48.2" and longitude "16.37" give LatLng(48.2, 16.37),
                            // while a missing longitude leaves the old latlng untouched.
                            positionObj?.let {
                                positionObj.get("latitude")?.asString?.toDouble()?.let { latitude ->
                                    positionObj.get("longitude")?.asString?.toDouble()?.let { longitude ->
                                        LatLng(latitude, longitude)
                                    }
                                }
                            }?.let { trackersWithoutInformation[indexOfTrackerWithThatID].latlng = it }


                            // Each field from here on is copied only when its key is present, so a
                            // key absent from the reply keeps the previous value.
                            current?.get("battery")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].battery = it }

                            current?.get("RTT_secondsLeft")?.asString?.let {

                                trackersWithoutInformation[indexOfTrackerWithThatID].realTimeTrackingSecondsLeft = it

                            }

                            positionObj?.get("type")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].signalType = it }
                            //last time of taking information
                            current?.get("takenat")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].dateWhenTakenInformation = it  }
                            //is tracker online
                            settingsObj?.get("online")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].isOnline = it}
                            //accuracy
                            positionObj?.get("accuracy")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].accuracy = it }
                            //phoneNumber
                            settingsObj?.get("msisdn")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].phoneNumber = it }
                            //nickname
                            settingsObj?.get("nickname")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].nickname = it }
                            //Battery save mode
                            settingsObj?.get("battery_save_mode")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].batterySaveMode = it }
                            //safezone1
                            settingsObj?.get("safe_zone_1")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].setSafeZone1String(it) }
                            //safezone2
                            settingsObj?.get("safe_zone_2")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].setSafeZone2String(it) }
                            //sound profile
                            commandsObj?.get("profile")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].soundProfile = it }
                            //dnd
                            commandsObj?.get("silencetime")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].setDNDHours(it) }
                            //findme
                            commandsObj?.get("remind")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].setAlarmString(it) }
                            //volume ring
                            commandsObj?.get("volume_ring")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].volumeRing = it }
                            //ringtone
                            commandsObj?.get("ringtone")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].ringtone = it }
                            //light
                            commandsObj?.get("led")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].lightStatus = it }
                            //mode
                            settingsObj?.get("mode")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].mode = it }
                            // Unlike the other fields, mode is overwritten with a fixed string
                            // when settings has no mode key, so an old mode does not survive.
                            if(settingsObj?.get("mode") == null)trackersWithoutInformation[indexOfTrackerWithThatID].mode = "thAsIstNEinGoOd"
                            commandsObj?.get("volume_call")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].volumeCall = it }
                            commandsObj?.get("sos_phone_1")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].sosNumber1 = it }
                            commandsObj?.get("sos_phone_2")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].sosNumber2 = it }
                            commandsObj?.get("sos_phone_3")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].sosNumber3 = it }
                            commandsObj?.get("whitelist_1")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].setWhitelistFirstFiveString(it) }
                            commandsObj?.get("whitelist_2")?.asString?.let { trackersWithoutInformation[indexOfTrackerWithThatID].setWhitelistSecondFiveString(it) }


                            // trackers gets its own list of the same trackers, so a reload's
                            // clear() does not empty it.
                            trackers = ArrayList(trackersWithoutInformation)
                            Log.d("TrackerSize", trackersWithoutInformation.size.toString())
                            Log.d("TrackerSize", trackers.size.toString())
                            // The copy above is made before the caller is told of success, so the
                            // callback already sees the new details in trackers.
                            ship(true)
                        } else {
                            ship(false)
                        }

                    }
                })
            }
        }



        /**
         * Loads the positions of one tracker for the given day; ship always receives a list, which
         * is empty on failure, on a non-200 status or when no entry is complete.
         */
        fun getTrackerHistoryPositionWithDate(id: String,day: String, ship: (data: ArrayList<HistoryPoint>) -> Unit) {

            val apiInterface = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)

            apiInterface.getTrackerHistoryPosition(Token.getAuthorization(),id,day).enqueue(object : Callback<JsonObject> {
                // A failure or a non-200 status delivers an empty list, so callers always get a reply.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    ship(ArrayList())
                }

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                    if (response.code() == 200) {

                        val pointsOnTheMap = ArrayList<HistoryPoint>()
                        val data = response.body()?.getAsJsonObject("data")
                        val positions = data?.getAsJsonArray("day")

                        positions?.forEach{
                            val loc = it as JsonObject

                            // Entries missing any of the four keys are skipped. For example, three
                            // entries where one lacks type yield two points, kept in the order the
                            // server sent them.
                            if(loc.get("takenat") != null && loc.get("latitude") != null && loc.get("longitude")!= null && loc.get("type")!= null) {
                                pointsOnTheMap.add(
                                    HistoryPoint(
                                        loc.get("takenat").asString,
                                        LatLng(
                                            loc.get("latitude").asString.toDouble(),
                                            loc.get("longitude").asString.toDouble()
                                        ),
                                        loc.get("type").asString
                                    )
                                )
                            }

                        }


                        // Only the status code is checked here; unlike the detail reply, no isok
                        // flag is read.
                        ship(pointsOnTheMap)


                    } else {
                        ship(ArrayList())
                    }

                }

            })

        }

        //gets ids and names of all trackers

        fun getIdsAndNamesOfTrackers(statusOfRequest: (success: Boolean) -> Unit) {

            lockGettingTrackers.withLock {

                // Clearing before the request leaves the list empty until the reply arrives, so
                // detail replies that land meanwhile find no entry and report false.
                trackersWithoutInformation.clear()

                val apiInterface =
                    RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)


                apiInterface.getTrackersID(Token.getAuthorization())
                    .enqueue(object : Callback<JsonObject> {

                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            statusOfRequest.invoke(false)
                        }

                        override fun onResponse(
                            call: Call<JsonObject>,
                            response: Response<JsonObject>
                        ) {

                            // Only the status code is checked here, not isok.
                            if (response.code() == 200) {

                                val data = response.body()?.getAsJsonObject("data")
                                val owner = data?.getAsJsonArray("allw")


                                // Cleared again because the list may have been refilled between
                                // the request and this reply.
                                trackersWithoutInformation.clear()

                                owner?.let {
                                    for (i in 0 until it.size()) {

                                        val ownerItem =
                                            owner[i] as JsonObject

                                        // Each item needs id and nickname keys. Items are appended
                                        // in server order, so index i is the item just added.
                                        trackersWithoutInformation.add(
                                            TrackerInformation(
                                                ownerItem.get("id").asString,
                                                ownerItem.get("nickname").asString
                                            )
                                        )

                                        // Starts one detail request per tracker with an empty
                                        // callback; each one that succeeds later copies the whole
                                        // list into trackers.
                                        getTrackerInformation(trackersWithoutInformation[i].id, {})

                                    }
                                }

                                // A changed list of trackers is taken at once; an unchanged one keeps
                                // its details until the new ones arrive.
                                if (trackers.map { it.id } != trackersWithoutInformation.map { it.id }) trackers = ArrayList(trackersWithoutInformation)
                                // Success here covers only the id list; the detail requests
                                // started above may still be running.
                                statusOfRequest.invoke(true)


                            } else {

                                // A failed or non-200 id request leaves trackersWithoutInformation
                                // empty and trackers as it was.
                                statusOfRequest.invoke(false)
                            }

                        }

                    })

            }
        }
    }
}
