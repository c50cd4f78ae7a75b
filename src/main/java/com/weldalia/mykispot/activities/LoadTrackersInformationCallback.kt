/*
 * Callback that receives whether tracker data is available, restores the saved tracker selection,
 * fetches that tracker's details, and then either refreshes the whole app or retries. Each failure
 * schedules activity.loadTrackersInformation again after 3000 ms on a fresh Timer: when data is
 * unavailable, when the fetch fails, or when the position is still (0, 0). Polling therefore
 * repeats until a real position arrives.
 */
package com.weldalia.mykispot.activities

import com.weldalia.mykispot.TrackerInformationHandler
import com.google.android.gms.maps.model.LatLng
import java.util.Timer
import java.util.TimerTask

internal class LoadTrackersInformationCallback(private val activity: HomeActivity) : (Boolean) -> Unit {
    override fun invoke(isAvailable: Boolean) {
        if(isAvailable){
            // An empty string comes back when no tracker ID was stored yet.
            val selectedTrackID = activity.preferences.getString(activity,
                "selectedTrackID", "")
            TrackerInformationHandler.setIndexOfSelectedTrackerFromID(selectedTrackID)
            // getOrNull keeps an out-of-range selected index from throwing; in that case the fetch
            // is requested with an empty ID instead.
            TrackerInformationHandler.getTrackerInformation(TrackerInformationHandler.getTrackersWithoutInformation().getOrNull(TrackerInformationHandler.selectedTrackerIndex)?.id ?: ""){
                        if(it){
                            // A position of (0, 0) means no location is known yet, so try again later
                            if(TrackerInformationHandler.selectedTracker.latlng == LatLng(0.0, 0.0)){
                                Timer().schedule(object : TimerTask() {
                                    override fun run() {
                                        activity.loadTrackersInformation()
                                    }
                                }, 3000)
                            } else {
                                // Reached only when the fetch succeeded and the position is not
                                // (0, 0).
                                activity.updateWholeAppWithNewSelectedTrackerInfo()
                            }
                        } else {
                            Timer().schedule(object : TimerTask() {
                                override fun run() {
                                    activity.loadTrackersInformation()
                                }
                            }, 3000)
                        }
                    }
        } else {
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    activity.loadTrackersInformation()
                }
            }, 3000)
        }
    }
}
