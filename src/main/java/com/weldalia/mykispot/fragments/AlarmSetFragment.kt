/*
 * Lets the user edit one of a tracker's three alarms by choosing a time on a 24-hour picker and
 * toggling seven day buttons, Sunday to Saturday. When the view is created, the day buttons and a
 * seven-character day string are filled from whichever alarm AlarmsListFragment.getAlarmToBeSet()
 * names. Each tap on a day flips that button's selected state and its character in the string.
 * Saving splices the chosen time and the day string into the stored alarm string. It then passes
 * all three alarm strings to AlarmsListFragment.setAlarms and closes the fragment when that call
 * reports success.
 */
package com.weldalia.mykispot.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.R
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.activities.HomeActivity
import com.google.android.material.bottomnavigation.BottomNavigationView

class AlarmSetFragment : Fragment() {

    val preferences = MyPreferences()
    /**
     * Holds one character per day, Sunday first, with "1" for an enabled day and "0" otherwise;
     * setWhichDayIsSelected seeds it and setLogicOfDays keeps it in step with the buttons'
     * selected states.
     */
    var stringForDaysSMTWTFS = "0000000"
    /**
     * Holds the day buttons in Sunday-to-Saturday order, so index i here matches character i of
     * stringForDaysSMTWTFS and entry i of an alarm's isSetForDayArray.
     */
    val textViewsOfDays = arrayListOf<TextView>()

    companion object{
        const val ALARMS_SET_TAG = "alarmSetTag"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_alarms, container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TimePicker>(R.id.timePickerAlarm).setIs24HourView(true)

        // Must run after the view exists, because it finds the day buttons through view.
        setWhichDayIsSelected()

        view.findViewById<ImageButton>(R.id.backButtonInAlarms).setOnClickListener {
            closeThisFragment()
        }

        view.findViewById<Button>(R.id.buttonSaveInAlarms).setOnClickListener {
            // The selected tracker's alarms are read when the button is clicked, so the two alarms
            // not being edited are passed back with their current strings.
            val trackerInfo = TrackerInformationHandler.getSelectedTracker()


            // Only the branch matching getAlarmToBeSet() does any work; the three branches differ
            // only in which argument position of setAlarms receives the edited string.
            if(AlarmsListFragment.getAlarmToBeSet() == 1){
                val alarmString: String?

                if(isDaySelected()){
                    // Characters 0 to 4 become the "HH:mm" time and characters 10 to 16 become the
                    // seven day flags; if alarm1 or its string is null, the result is null and
                    // null is passed on.
                    alarmString = trackerInfo.alarm1?.wholeStringOfAlarm?.replaceRange(0,5, getSelectedTime())?.replaceRange(10, 17, stringForDaysSMTWTFS)
                    // Nothing is saved while the fragment has no context.
                    context?.let { currentContext ->
                        AlarmsListFragment.setAlarms(currentContext, resources, alarmString, trackerInfo.alarm2?.wholeStringOfAlarm, trackerInfo.alarm3?.wholeStringOfAlarm) {
                            // When setAlarms reports false, the fragment stays open so the user
                            // can try again.
                            if(it){
                                closeThisFragment()
                            }

                        }
                    }
                } else{
                    // Nothing is saved while every day is switched off.
                    Toast.makeText(context, R.string.alarm_empty_repeat_days, Toast.LENGTH_SHORT).show()
                }
            }

            if(AlarmsListFragment.getAlarmToBeSet() == 2){
                val alarmString: String?

                if(isDaySelected()){
                    alarmString = trackerInfo.alarm2?.wholeStringOfAlarm?.replaceRange(0,5, getSelectedTime())?.replaceRange(10, 17, stringForDaysSMTWTFS)
                    context?.let { currentContext ->
                        AlarmsListFragment.setAlarms(currentContext, resources, trackerInfo.alarm1?.wholeStringOfAlarm, alarmString, trackerInfo.alarm3?.wholeStringOfAlarm) {
                            if(it){
                                closeThisFragment()
                            }

                        }
                    }
                } else{
                    Toast.makeText(context, R.string.alarm_empty_repeat_days, Toast.LENGTH_SHORT).show()
                }
            }

            if(AlarmsListFragment.getAlarmToBeSet() == 3){
                val alarmString: String?

                if(isDaySelected()){
                    alarmString = trackerInfo.alarm3?.wholeStringOfAlarm?.replaceRange(0,5, getSelectedTime())?.replaceRange(10, 17, stringForDaysSMTWTFS)
                    context?.let { currentContext ->
                        AlarmsListFragment.setAlarms(currentContext, resources, trackerInfo.alarm1?.wholeStringOfAlarm, trackerInfo.alarm2?.wholeStringOfAlarm, alarmString) {
                            if(it){
                                closeThisFragment()
                            }

                        }
                    }
                } else{
                    Toast.makeText(context, R.string.alarm_empty_repeat_days, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // The begin and end pair is that day's one-character range in stringForDaysSMTWTFS.
        view.findViewById<Button>(R.id.sunInAlarms).setOnClickListener {
            setLogicOfDays(it as Button, 0, 1)
        }
        view.findViewById<Button>(R.id.monInAlarms).setOnClickListener {
            setLogicOfDays(it as Button, 1, 2)
        }
        view.findViewById<Button>(R.id.tueInAlarms).setOnClickListener {
            setLogicOfDays(it as Button, 2, 3)
        }
        view.findViewById<Button>(R.id.wedInAlarms).setOnClickListener {
            setLogicOfDays(it as Button, 3, 4)
        }
        view.findViewById<Button>(R.id.thuInAlarms).setOnClickListener {
            setLogicOfDays(it as Button, 4, 5)
        }
        view.findViewById<Button>(R.id.friInAlarms).setOnClickListener {
            setLogicOfDays(it as Button, 5, 6)
        }
        view.findViewById<Button>(R.id.satInAlarms).setOnClickListener {
            setLogicOfDays(it as Button, 6, 7)
        }

    }

    /**
     * Flips the button's selected state and writes the matching flag; for example, tapping an
     * unselected Monday when the string is "0000000" replaces range 1 to 2 and gives "0100000".
     */
    private fun setLogicOfDays(theChosenDay: Button, begin: Int, end: Int) {

        if(theChosenDay.isSelected){
            theChosenDay.isSelected = false
            stringForDaysSMTWTFS = stringForDaysSMTWTFS.replaceRange(begin, end, "0")
        } else{
            theChosenDay.isSelected = true
            stringForDaysSMTWTFS = stringForDaysSMTWTFS.replaceRange(begin, end, "1")
        }

    }

    /**
     * Copies the edited alarm's day flags into both the buttons and stringForDaysSMTWTFS; for any
     * alarm number other than 1 to 3, every button stays unselected and the string keeps its
     * initial value.
     */
    private fun setWhichDayIsSelected() {
        val trackerInfo = TrackerInformationHandler.getSelectedTracker()

        setArraysOfTextViewsOfDays()

        when(AlarmsListFragment.getAlarmToBeSet()){
            1 ->{

                for(i in textViewsOfDays.indices){
                    // A null alarm or a null day array counts as not selected.
                    textViewsOfDays[i].isSelected = trackerInfo.alarm1?.isSetForDayArray?.get(i) ?: false

                    val bit = if(trackerInfo.alarm1?.isSetForDayArray?.get(i) == true) "1" else "0"
                    stringForDaysSMTWTFS = stringForDaysSMTWTFS.replaceRange(i,i + 1, bit)
                }
            }

            2 ->{

                for(i in textViewsOfDays.indices){
                    textViewsOfDays[i].isSelected = trackerInfo.alarm2?.isSetForDayArray?.get(i) ?: false

                    val bit = if(trackerInfo.alarm2?.isSetForDayArray?.get(i) == true) "1" else "0"
                    stringForDaysSMTWTFS = stringForDaysSMTWTFS.replaceRange(i,i + 1, bit)
                }
            }

            3 ->{

                for(i in textViewsOfDays.indices){
                    textViewsOfDays[i].isSelected = trackerInfo.alarm3?.isSetForDayArray?.get(i) ?: false

                    val bit = if(trackerInfo.alarm3?.isSetForDayArray?.get(i) == true) "1" else "0"
                    stringForDaysSMTWTFS = stringForDaysSMTWTFS.replaceRange(i,i + 1, bit)
                }
            }

        }
    }

    /**
     * Returns the picker time zero-padded as "HH:mm"; for example, hour 7 and minute 5 give
     * "07:05", which keeps it at five characters for the 0-to-5 splice in the save handler.
     */
    fun getSelectedTime(): String {

        // The hour and minute properties exist only from API 23, so older versions read
        // currentHour and currentMinute instead.
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            var hourString = view!!.findViewById<TimePicker>(R.id.timePickerAlarm).hour.toString()
            var minuteString = view!!.findViewById<TimePicker>(R.id.timePickerAlarm).minute.toString()

            if(hourString.length == 1){
                hourString = "0$hourString"
            }
            if(minuteString.length == 1){
                minuteString = "0$minuteString"
            }

            "$hourString:$minuteString"
        } else{
            var hourString = view!!.findViewById<TimePicker>(R.id.timePickerAlarm).currentHour.toString()
            var minuteString = view!!.findViewById<TimePicker>(R.id.timePickerAlarm).currentMinute.toString()

            if(hourString.length == 1){
                hourString = "0$hourString"
            }
            if(minuteString.length == 1){
                minuteString = "0$minuteString"
            }

            "$hourString:$minuteString"
        }

    }

    /**
     * Appends the seven day buttons in Sunday-to-Saturday order, which the index loops in
     * setWhichDayIsSelected rely on.
     */
    private fun setArraysOfTextViewsOfDays(){
        textViewsOfDays.add(view!!.findViewById(R.id.sunInAlarms))
        textViewsOfDays.add(view!!.findViewById(R.id.monInAlarms))
        textViewsOfDays.add(view!!.findViewById(R.id.tueInAlarms))
        textViewsOfDays.add(view!!.findViewById(R.id.wedInAlarms))
        textViewsOfDays.add(view!!.findViewById(R.id.thuInAlarms))
        textViewsOfDays.add(view!!.findViewById(R.id.friInAlarms))
        textViewsOfDays.add(view!!.findViewById(R.id.satInAlarms))
    }

    /**
     * Reads the buttons' selected states rather than stringForDaysSMTWTFS; the two agree because
     * every toggle updates both.
     */
    fun isDaySelected() : Boolean {
        return (view!!.findViewById<Button>(R.id.sunInAlarms).isSelected ||
                view!!.findViewById<Button>(R.id.monInAlarms).isSelected ||
                view!!.findViewById<Button>(R.id.tueInAlarms).isSelected ||
                view!!.findViewById<Button>(R.id.wedInAlarms).isSelected ||
                view!!.findViewById<Button>(R.id.thuInAlarms).isSelected ||
                view!!.findViewById<Button>(R.id.friInAlarms).isSelected ||
                view!!.findViewById<Button>(R.id.satInAlarms).isSelected)
    }

    /**
     * Reloads tracker information through the host activity, which the cast requires to be
     * HomeActivity, before removing this fragment.
     */
    fun closeThisFragment() {
        (this.activity as HomeActivity).loadTrackersInformation()

        // Restores the bottom navigation bar; the safe calls make this and the removal below do
        // nothing when the fragment has no activity.
        activity?.findViewById<BottomNavigationView>(R.id.bttm_nav)?.visibility = View.VISIBLE

        activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
    }
}
