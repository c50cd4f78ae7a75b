package com.weldalia.mykispot.models

import kotlin.text.take

/**
 * Layout: chars 0–4 are the time, char 6 is the active flag, and chars 10–16 are the day flags. A
 * string shorter than 17 chars throws in isSetForDayArray().
 */
class Alarm(private val alarmString: String) {
    val wholeStringOfAlarm: String
        @JvmName("wholeStringProp") get() = alarmString
    fun getWholeStringOfAlarm() = wholeStringOfAlarm
    fun getTime() = time
    fun isActive() = isActive
    val isSetForDayArray @JvmName("daysProp") get() = isSetForDayArray()

    //first 5 symbols are the alarm time
    val time: String
        @JvmName("timeProp") get() = alarmString.take(5)

    val isActive: Boolean
        @JvmName("activeProp") get() {
            //symbol 7 is 0 or 1  == active no or yes
            return alarmString[6] == '1'
        }

    fun isSetForDayArray(): ArrayList<Boolean> {
        val alarmSetForDay: ArrayList<Boolean> = ArrayList()
        //7 day symbols start at index 10. When alarm is set for certain day symbol is 1, 0 otherwise
        for (i in 0..6) {
            alarmSetForDay.add(alarmString[10 + i] == '1')
        }
        return alarmSetForDay
    }
}
