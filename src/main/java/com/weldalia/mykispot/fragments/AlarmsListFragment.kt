/*
 * Shows the selected tracker's three alarms as a time, an on/off switch and seven day markers
 * each, and sends switch changes to the server. onViewCreated first collects the day TextViews,
 * then fills the views from TrackerInformationHandler, then attaches listeners. That order
 * matters: setUI walks the lists that setArraysOfTextViewsOfDays builds. Tapping an alarm row
 * stores its number in the companion field alarmToBeSet before AlarmSetFragment is added. Toggling
 * a switch rewrites one character of that alarm's string and passes all three strings to
 * setAlarms, which updates the cached tracker only after the server confirms.
 */
package com.weldalia.mykispot.fragments

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.Utils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import android.widget.Toast

class AlarmsListFragment : Fragment() {

    val preferences = MyPreferences()
    /**
     * Each list gets seven day views from setArraysOfTextViewsOfDays, so list index i lines up
     * with isSetForDayArray()[i] of the same alarm.
     */
    val alarm1TextViewsOfDays = ArrayList<TextView>()
    val alarm2TextViewsOfDays = ArrayList<TextView>()
    val alarm3TextViewsOfDays = ArrayList<TextView>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_alarms_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setArraysOfTextViewsOfDays()
        setUI()
        setListeners()
    }

    /**
     * If any of the three alarms is null, nothing is written and the views keep their layout
     * defaults.
     */
    private fun setUI() {
        val selectedTracker = TrackerInformationHandler.getSelectedTracker()
        val allAlarms = arrayOf(selectedTracker.getAlarm1(), selectedTracker.getAlarm2(), selectedTracker.getAlarm3())

        // the UI is only filled in when all three alarms are available
        if (!allAlarms.any{it == null}) {
            requireView().findViewById<TextView>(R.id.tvAlarm1Time).text = allAlarms[0]!!.getTime()
            requireView().findViewById<TextView>(R.id.tvAlarm2Time).text = allAlarms[1]!!.getTime()
            requireView().findViewById<TextView>(R.id.tvAlarm3Time).text = allAlarms[2]!!.getTime()

            // This runs before setListeners attaches the checked-change listeners, so filling the
            // switches here does not send a request to the server.
            requireView().findViewById<Switch>(R.id.switchAlarm1).isChecked = allAlarms[0]!!.isActive()
            requireView().findViewById<Switch>(R.id.switchAlarm2).isChecked = allAlarms[1]!!.isActive()
            requireView().findViewById<Switch>(R.id.switchAlarm3).isChecked = allAlarms[2]!!.isActive()

            // This expects isSetForDayArray() to hold at least seven entries, one for each view in
            // the list.
            alarm1TextViewsOfDays.forEachIndexed { index, textView ->
                textView.isSelected = allAlarms[0]!!.isSetForDayArray()[index]
            }
            alarm2TextViewsOfDays.forEachIndexed { index, textView ->
                textView.isSelected = allAlarms[1]!!.isSetForDayArray()[index]
            }
            alarm3TextViewsOfDays.forEachIndexed { index, textView ->
                textView.isSelected = allAlarms[2]!!.isSetForDayArray()[index]
            }
        }
    }

    /**
     * The new fragment is added over homeCL rather than replacing this one, so this list stays
     * underneath. executePendingTransactions runs the commit at once instead of later on the main
     * thread.
     */
    private fun openSetAlarmFragment() {
        activity?.supportFragmentManager?.beginTransaction()?.add(R.id.homeCL, AlarmSetFragment(), "alarmSetTag")?.commit()
        activity?.supportFragmentManager?.executePendingTransactions()
    }

    private fun setListeners() {
        // alarmToBeSet must be set before openSetAlarmFragment, because the number lives in the
        // companion and outlasts this fragment instance.
        requireView().findViewById<RelativeLayout>(R.id.llAlarm1).setOnClickListener {
            alarmToBeSet = 1
            openSetAlarmFragment()
        }
        requireView().findViewById<ImageButton>(R.id.backButtonInAlarmsList).setOnClickListener {
            closeThisFragment()
        }
        requireView().findViewById<RelativeLayout>(R.id.llAlarm2).setOnClickListener {
            alarmToBeSet = 2
            openSetAlarmFragment()
        }
        requireView().findViewById<RelativeLayout>(R.id.llAlarm3).setOnClickListener {
            alarmToBeSet = 3
            openSetAlarmFragment()
        }

        // character 6 of an alarm string is set to "1" or "0" following the switch
        requireView().findViewById<Switch>(R.id.switchAlarm1).setOnCheckedChangeListener { _, isChecked ->
            val selectedTracker = TrackerInformationHandler.getSelectedTracker()
            // Only index 6 is replaced, so "ABCDEFxYZ" becomes "ABCDEF1YZ". If alarm 1 is null the
            // result is null, and setAlarms then sends nothing.
            val whatToSetAlarm1 = if (isChecked) {
                selectedTracker.getAlarm1()?.getWholeStringOfAlarm()?.replaceRange(6,7,"1")
            } else {
                selectedTracker.getAlarm1()?.getWholeStringOfAlarm()?.replaceRange(6,7,"0")
            }
            // When the fragment is detached, context is null and no request is made. The empty
            // callback leaves the switch as the user set it, even when the request fails.
            context?.let { context ->
                setAlarms(context, resources, whatToSetAlarm1, selectedTracker.getAlarm2()?.getWholeStringOfAlarm(),
                    selectedTracker.getAlarm3()?.getWholeStringOfAlarm()){}
            }
        }
        // This mirrors the alarm 1 listener, but the modified string goes in the second position
        // and alarms 1 and 3 are sent unchanged.
        requireView().findViewById<Switch>(R.id.switchAlarm2).setOnCheckedChangeListener { _, isChecked ->
            val selectedTracker = TrackerInformationHandler.getSelectedTracker()
            val whatToSetAlarm2 = if (isChecked) {
                selectedTracker.getAlarm2()?.getWholeStringOfAlarm()?.replaceRange(6,7,"1")
            } else {
                selectedTracker.getAlarm2()?.getWholeStringOfAlarm()?.replaceRange(6,7,"0")
            }
            context?.let { context ->
                setAlarms(context, resources, selectedTracker.getAlarm1()?.getWholeStringOfAlarm(), whatToSetAlarm2,
                    selectedTracker.getAlarm3()?.getWholeStringOfAlarm()){}
            }
        }

        // Only alarm 3's string is modified here; the other two are read fresh from the selected
        // tracker.
        requireView().findViewById<Switch>(R.id.switchAlarm3).setOnCheckedChangeListener { _, isChecked ->
            val selectedTracker = TrackerInformationHandler.getSelectedTracker()
            val whatToSetAlarm3 = if (isChecked) {
                selectedTracker.getAlarm3()?.getWholeStringOfAlarm()?.replaceRange(6,7,"1")
            } else {
                selectedTracker.getAlarm3()?.getWholeStringOfAlarm()?.replaceRange(6,7,"0")
            }
            context?.let {context->
                setAlarms(context, resources, selectedTracker.getAlarm1()?.getWholeStringOfAlarm(), selectedTracker.getAlarm2()?.getWholeStringOfAlarm(), whatToSetAlarm3){
                }
            }
        }
    }

    /**
     * Each list starts with the day7 view, followed by day1 to day6. This order defines which
     * entry of isSetForDayArray drives each view.
     */
    private fun setArraysOfTextViewsOfDays() {
        alarm1TextViewsOfDays.add(requireView().findViewById(R.id.day7Alarm1))
        alarm1TextViewsOfDays.add(requireView().findViewById(R.id.day1Alarm1))
        alarm1TextViewsOfDays.add(requireView().findViewById(R.id.day2Alarm1))
        alarm1TextViewsOfDays.add(requireView().findViewById(R.id.day3Alarm1))
        alarm1TextViewsOfDays.add(requireView().findViewById(R.id.day4Alarm1))
        alarm1TextViewsOfDays.add(requireView().findViewById(R.id.day5Alarm1))
        alarm1TextViewsOfDays.add(requireView().findViewById(R.id.day6Alarm1))

        alarm2TextViewsOfDays.add(requireView().findViewById(R.id.day7Alarm2))
        alarm2TextViewsOfDays.add(requireView().findViewById(R.id.day1Alarm2))
        alarm2TextViewsOfDays.add(requireView().findViewById(R.id.day2Alarm2))
        alarm2TextViewsOfDays.add(requireView().findViewById(R.id.day3Alarm2))
        alarm2TextViewsOfDays.add(requireView().findViewById(R.id.day4Alarm2))
        alarm2TextViewsOfDays.add(requireView().findViewById(R.id.day5Alarm2))
        alarm2TextViewsOfDays.add(requireView().findViewById(R.id.day6Alarm2))

        alarm3TextViewsOfDays.add(requireView().findViewById(R.id.day7Alarm3))
        alarm3TextViewsOfDays.add(requireView().findViewById(R.id.day1Alarm3))
        alarm3TextViewsOfDays.add(requireView().findViewById(R.id.day2Alarm3))
        alarm3TextViewsOfDays.add(requireView().findViewById(R.id.day3Alarm3))
        alarm3TextViewsOfDays.add(requireView().findViewById(R.id.day4Alarm3))
        alarm3TextViewsOfDays.add(requireView().findViewById(R.id.day5Alarm3))
        alarm3TextViewsOfDays.add(requireView().findViewById(R.id.day6Alarm3))
    }

    /**
     * The bottom navigation bar is made visible again before this fragment is removed.
     */
    private fun closeThisFragment() {
        activity?.findViewById<BottomNavigationView>(R.id.bttm_nav)?.visibility = View.VISIBLE
        activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
    }

    companion object {
        const val ALARMS_LIST_TAG = "alarmListTag"
        @JvmField var alarmToBeSet = 1 //1 will always mean alarm 1, 2 - alarm 2 etc.
        /**
         * Returns the number of the alarm row last tapped, defaulting to 1.
         */
        fun getAlarmToBeSet() = alarmToBeSet

        /**
         * The request is sent only when all three strings are non-null. Otherwise the method
         * returns without a request and ship is never called. The id is read once here, so the
         * later cache update targets the tracker that was selected when the request was sent.
         */
        fun setAlarms(context: Context, resources: Resources, alarm1:String?, alarm2:String?, alarm3:String?, ship:(success:Boolean)->Unit ) {
            if (alarm1 != null && alarm2 != null && alarm3!= null) {
                val id = TrackerInformationHandler.getSelectedTracker().getId()
                RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)
                    .setAlarms(Token.getAuthorization(), id, alarm1, alarm2, alarm3)
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(
                            call: Call<JsonObject>, response: Response<JsonObject>
                        ) {
                            // The value is null when the body is missing or has no "isok" key, and
                            // that case goes to the error branch.
                            val success = response.body()?.get("isok")?.asBoolean
                            if (response.code() == 200 && success == true) {
                               // The cached alarm string is replaced only on success. For example,
                               // "a", "b" and "c" are stored as "a,b,c".
                               TrackerInformationHandler.getAllTrackers().find { it.id == id }?.setAlarmString("$alarm1,$alarm2,$alarm3")
                               ship(true)

                            } else {
                                // Reached for a non-200 code, or for a 200 whose "isok" is not
                                // true.
                                Utils.handleErrorOnRequest(context, response, resources)
                                ship(false)
                            }
                        }

                        // Called when no HTTP response arrived. The user sees a short toast and
                        // the caller gets false.
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            Toast.makeText(
                                context, R.string.problem_sending_command, Toast.LENGTH_SHORT
                            ).show()
                            ship(false)
                        }
                    })
            }
        }
    }
}
