/*
 * Turns a tracker event, given as a type string, a date and a tracker name, into display text and
 * an icon resource. The text getter picks the message by exact match on the type and sets icon as
 * a side effect, so icon keeps its default until text has been read. Safe zone names come from the
 * tracker selected in TrackerInformationHandler when the event is built, not from trackerName.
 */
package com.weldalia.mykispot.models

import android.content.Context

import com.weldalia.mykispot.R
import com.weldalia.mykispot.TrackerInformationHandler

class Event(private val type: String, private val date: String, private val trackerName: String, private val context: Context) {
    val selectedTracker: TrackerInformation = TrackerInformationHandler.selectedTracker
    val time: String = date
    var icon: Int = R.drawable.info_icon

    /**
     * Recomputed on each read; unknown types give an empty string and leave icon unchanged.
     */
    val text: String
        get() = when (type) {
            ZONE_IN_1 -> {
                icon = R.drawable.enter_safe_zone_for_events_icon
                // A null zone name, or no first safe zone at all, falls back to the generic
                // safe_zone1 string, so the message still names a zone.
                if (selectedTracker.safeZone1?.name == null) {
                    "$trackerName " + context.getString(R.string.enter_safe_zone, context.getString(R.string.safe_zone1))
                } else {
                    "$trackerName " + context.getString(R.string.enter_safe_zone, selectedTracker.safeZone1?.name)
                }
            }
            ZONE_IN_2 -> {
                icon = R.drawable.enter_safe_zone_for_events_icon
                if (selectedTracker.safeZone2?.name == null) {
                    "$trackerName " + context.getString(R.string.enter_safe_zone, context.getString(R.string.safe_zone2))
                } else {
                    "$trackerName " + context.getString(R.string.enter_safe_zone, selectedTracker.safeZone2?.name)
                }
            }
            ZONE_OUT_1 -> {
                icon = R.drawable.leave_safe_zone_for_event_icon
                if (selectedTracker.safeZone1?.name == null) {
                    "$trackerName " + context.getString(R.string.leave_safe_zone, context.getString(R.string.safe_zone1))
                } else {
                    "$trackerName " + context.getString(R.string.leave_safe_zone, selectedTracker.safeZone1?.name)
                }
            }
            ZONE_OUT_2 -> {
                icon = R.drawable.leave_safe_zone_for_event_icon
                if (selectedTracker.safeZone2?.name == null) {
                    "$trackerName " + context.getString(R.string.leave_safe_zone, context.getString(R.string.safe_zone2))
                } else {
                    "$trackerName " + context.getString(R.string.leave_safe_zone, selectedTracker.safeZone2?.name)
                }
            }
            SOS_ON -> {
                icon = R.drawable.sos_for_events_icon
                context.getString(R.string.sos_on_event)
            }
            LOW_BATTERY -> {
                icon = R.drawable.empty_battery_for_events_icon
                context.getString(R.string.battery_low_event)
            }
            // No icon is set for this type, so on a fresh event it keeps info_icon.
            FULL_BATTERY -> {
                context.getString(R.string.battery_full_event)
            }
            else -> ""
        }

    /**
     * These values must equal the incoming type strings exactly, since the when compares them with
     * case-sensitive string equality.
     */
    companion object {
        private const val ZONE_IN_1 = "safe_zone_1_entry"
        private const val ZONE_OUT_1 = "safe_zone_1_leave"
        private const val ZONE_IN_2 = "safe_zone_2_entry"
        private const val ZONE_OUT_2 = "safe_zone_2_leave"
        private const val LOW_BATTERY = "low_battery"
        private const val FULL_BATTERY = "arm-moving"
        private const val SOS_ON = "sos_alarm"
    }
}
