/*
 * Holds the last known state and settings of one tracker, mostly as raw strings, keyed by its id
 * and nickname. Packed settings are stored privately through setters and unpacked only when read.
 * Alarms are cut from one comma-joined string, safe zones are parsed from JSON, and whitelists are
 * split on commas. Each read parses the stored string afresh.
 */
package com.weldalia.mykispot.models

import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject

class TrackerInformation(@JvmField var id : String, var nickname : String) {

    /**
     * isDNDOn reports do-not-disturb as off only when dndHours equals this exact four-slot
     * pattern; any other value counts as on.
     */
    private val DEACTIVATED_PATTERN_OF_DEATH = "00:00-00:00,00:00-00:00,00:00-00:00,00:00-00:00"
    @JvmField var latlng = LatLng(0.0,0.0)
    var battery = "0"
    var signalType = "NO"
    var dateWhenTakenInformation = "no information"
    var isOnline = "0"
    var accuracy = "0"
    var phoneNumber = ""
    private var safeZone1String = ""
    private var safeZone2String = ""
    var sosNumber1 = ""
    var sosNumber2 = ""
    var sosNumber3 = ""
    private var dndHours = ""
    var realTimeTrackingSecondsLeft = "0"
    var soundProfile = "2"
    private var whitelistFirstFiveString = ""
    private var whitelistSecondFiveString = ""
    var batterySaveMode = "0"
    var volumeCall = "1"
    var volumeRing = "1"
    var ringtone = "0"
    var lightStatus = "1"
    var mode = "thAsIstNEinGoOd"
    /**
     * Three 17-character alarm entries joined by two commas make 53 characters, the fixed layout
     * the alarm getters rely on.
     */
    private var alarmsString = "00:00-0-3-0000000,00:00-0-3-0000000,00:00-0-3-0000000"


    fun getId() = id
    fun getLatlng() = latlng
    val safeZone1 @JvmName("safeZone1Prop") get() = getSafeZone1()
    val safeZone2 @JvmName("safeZone2Prop") get() = getSafeZone2()
    val whitelistFirstFive @JvmName("wl1Prop") get() = getWhitelistFirstFive()
    val whitelistSecondFive @JvmName("wl2Prop") get() = getWhitelistSecondFive()
    val alarm1 @JvmName("alarm1Prop") get() = getAlarm1()
    val alarm2 @JvmName("alarm2Prop") get() = getAlarm2()
    val alarm3 @JvmName("alarm3Prop") get() = getAlarm3()

    fun setDNDHours(value: String){
        dndHours = value
    }

    /**
     * Only a 53-character value is stored; any other length is ignored and the previous alarms
     * remain.
     */
    fun setAlarmString(value: String){
        if (value.length == 53){
            alarmsString = value
        }

    }

    fun setSafeZone1String(value: String){
        safeZone1String = value
    }

    fun setSafeZone2String(value: String){
        safeZone2String = value
    }

    fun setWhitelistFirstFiveString(value: String){
        whitelistFirstFiveString = value
    }

    fun setWhitelistSecondFiveString(value: String){
        whitelistSecondFiveString = value
    }

    /**
     * Splitting gives one entry per comma-separated field, so there are five only when the string
     * has four commas; an unset string yields five blanks.
     */
    fun getWhitelistFirstFive(): Array<String> {
        if (whitelistFirstFiveString != "") {
            return whitelistFirstFiveString.split(",").toTypedArray()
        }else{
            return arrayOf("","","","","")
        }
    }

    fun getWhitelistSecondFive(): Array<String> {
        if (whitelistSecondFiveString != "") {
            return whitelistSecondFiveString.split(",").toTypedArray()
        }else{
            return arrayOf("","","","","")
        }
    }

    fun isDNDOn(): Boolean {
        return dndHours != DEACTIVATED_PATTERN_OF_DEATH
    }

    fun getAlarm1(): Alarm? {
        if (alarmsString == ""){
            return null
        }
        return Alarm(alarmsString.take(17))
    }

    fun getAlarm2(): Alarm? {
        if (alarmsString == ""){
            return null
        }
        // The middle entry is found by splitting, so index 1 exists only if the string contains a
        // comma.
        val alarms = alarmsString.split(",").toTypedArray()
        return if (alarms[1] == ""){
            null
        }else{
            Alarm(alarms[1])
        }
    }

    fun getAlarm3(): Alarm? {
        if (alarmsString == ""){
            return null
        }
        // The third entry spans indices 36 to 52, after the second comma at index 35.
        return Alarm(alarmsString.takeLast(17))
    }

    fun getSafeZone1(): SafeZone? {
        return parseSafeZone(safeZone1String)
    }

    fun getSafeZone2(): SafeZone? {
        return parseSafeZone(safeZone2String)
    }

    /**
     * The JSONObject is built outside the try, so malformed JSON throws to the caller.
     */
    private fun parseSafeZone(safeZoneOfChoiceString: String?): SafeZone? {
        return if ((safeZoneOfChoiceString == "") || (safeZoneOfChoiceString == null)){
            null
        } else {
            val zoneObj = JSONObject(safeZoneOfChoiceString)
            // If any read here fails, such as a missing name or profile, the zone is rebuilt with
            // the name "Safe Zone" and profile 1. A missing lat, lon, radius or active fails again
            // and propagates.
            try {
                //With name and profile
                SafeZone(zoneObj["name"].toString(),
                    LatLng(zoneObj["lat"].toString().toDouble(),
                        zoneObj["lon"].toString().toDouble()),
                    zoneObj["radius"].toString().toFloat(),
                    zoneObj["active"].toString().toInt(),
                    zoneObj["profile"].toString().toInt())
            }catch (e: Exception){
                //Default name and profile
                    SafeZone("Safe Zone",
                    LatLng(zoneObj["lat"].toString().toDouble(),
                        zoneObj["lon"].toString().toDouble()),
                    zoneObj["radius"].toString().toFloat(),
                    zoneObj["active"].toString().toInt(),
                    1)
            }
        }
    }

}
