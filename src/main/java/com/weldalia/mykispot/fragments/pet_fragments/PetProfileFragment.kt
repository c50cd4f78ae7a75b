/*
 * Shows and edits a pet profile for the selected tracker: gender, date of birth with a computed
 * age, and breed. Each value is stored through MyPreferences under a fixed prefix joined to the
 * tracker id taken when the fragment is built. When the view is created, male is selected by
 * default, then setRightValues loads the stored gender, date and breed into the view. Gender taps
 * are saved at once, but the birth date is written only when the back button closes the fragment.
 * Tapping the breed row opens BreedListOGFragment as a child over this layout.
 */
package com.weldalia.mykispot.fragments.pet_fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.R
import com.weldalia.mykispot.TrackerInformationHandler
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Calendar
import java.util.Locale

class PetProfileFragment : Fragment() {

    companion object {
        const val PET_PROFILE_TAG = "petProfTag"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the JVM default locale to the resource locale, so locale-dependent defaults used
        // later, such as Calendar.getInstance() in setAge, follow it.
        Locale.setDefault(resources.configuration.locale)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This default stays only when the stored gender is neither "male" nor "female", for
        // example "noInfo", because setRightValues changes the buttons only in those two cases.
        requireView().findViewById<Button>(R.id.buttonMale).isSelected = true
        setRightValues()
        requireView().findViewById<ImageButton>(R.id.backButtonInPetProfile).setOnClickListener{
            closeFragment()
        }
        requireView().findViewById<Button>(R.id.buttonMale).setOnClickListener {
            // The choice is saved before the buttons change, and each handler clears the other
            // button by hand to keep the two exclusive.
            saveGenderToMemory(MALE)
            requireView().findViewById<Button>(R.id.buttonMale).isSelected = true
            requireView().findViewById<Button>(R.id.buttonFemale).isSelected = false
        }
        requireView().findViewById<Button>(R.id.buttonFemale).setOnClickListener {
            saveGenderToMemory(FEMALE)
            requireView().findViewById<Button>(R.id.buttonFemale).isSelected = true
            requireView().findViewById<Button>(R.id.buttonMale).isSelected = false
        }
        requireView().findViewById<RelativeLayout>(R.id.rlBreed).setOnClickListener{
            childFragmentManager.beginTransaction().add(R.id.petProfileFragment, BreedListOGFragment(), "breedListTag").commit()
            // Runs the add at once, so the breed list is attached before the click handler
            // returns.
            childFragmentManager.executePendingTransactions()
        }
    }

    private val MALE = "male"
    private val FEMALE = "female"
    /**
     * Read once when the fragment is constructed, so every key in this instance uses that tracker
     * even if the selection changes later.
     */
    private val idOfSelectedTracker = TrackerInformationHandler.selectedTracker.id

    private fun setRightValues(){

        val myPreferences = MyPreferences()
        // Null when the fragment has no context, in which case neither gender branch below
        // matches.
        val gender = context?.let { myPreferences.getString(it,"gender"+idOfSelectedTracker, "noInfo")}
        if (gender == MALE) {
            requireView().findViewById<Button>(R.id.buttonMale).isSelected = true
            requireView().findViewById<Button>(R.id.buttonFemale).isSelected = false
        }
        if (gender == FEMALE) {
            requireView().findViewById<Button>(R.id.buttonMale).isSelected = false
            requireView().findViewById<Button>(R.id.buttonFemale).isSelected = true
        }

        var yearOfBirth: Int
        var monthOfBirth: Int
        var dayOfBirth: Int
        var ageSet: Boolean

        val context = context
        if (context != null){

            ageSet = myPreferences.getBoolean(context, "dateOfBirthSet" + idOfSelectedTracker, false)
            // Defaults apply when nothing is stored: year 2020, month 0 and day 1. Months are
            // zero-based, as in DatePicker and Calendar, so this is 1 January 2020.
            yearOfBirth = myPreferences.getInt(context,"yearOfBirth"+idOfSelectedTracker, 2020)
            monthOfBirth = myPreferences.getInt(context,"monthOfBirth"+idOfSelectedTracker, 0)
            dayOfBirth = myPreferences.getInt(context,"dayOfBirth"+idOfSelectedTracker, 1)

            // The listener recomputes the age label on every picker change, but nothing is saved
            // until closeFragment.
            requireView().findViewById<DatePicker>(R.id.datePickerAge)
                .init(yearOfBirth, monthOfBirth, dayOfBirth) { view, year, month, day ->
                    setAge(year, month, day)
                }
            // Without the stored flag the age label stays empty until the user moves the picker.
            if (ageSet) {
                setAge(yearOfBirth, monthOfBirth, dayOfBirth)
            }
        }
        val breed = context?.let { myPreferences.getString(it, "breed" + idOfSelectedTracker, "noInfo") }
        if (breed != "noInfo") {
            requireView().findViewById<TextView>(R.id.etBreed).text = breed
        }
    }

    /**
     * Subtracts the birth date from today field by field, borrowing as needed. Example without a
     * day borrow: born 5 November 2021 (month 10), today 10 March 2024 (month 2). The day stays 10
     * and the month stays 2. Because 10 > 2, the year becomes 2023 and the month 14, giving 2
     * years 4 months 5 days.
     */
    private fun setAge(yearOfBirth: Int, monthOfBirth: Int, dayOfBirth: Int) {
        val calendar = Calendar.getInstance()
        val dayNow = calendar[Calendar.DAY_OF_MONTH]
        val monthNow = calendar[Calendar.MONTH]
        val yearNow = calendar[Calendar.YEAR]
        var currentMonthNumber: Int
        var currentYearNumber: Int
        // Borrow a month's days, then a year's months, when the current value is smaller
        val currentDayNumber: Int = if (dayOfBirth > dayNow) {
            currentMonthNumber = monthNow - 1
            // Borrows the length of the month before today's, leap years counted. Example: born
            // 20 March (month 2), today 10 June (month 5). May has 31 days, which gives day
            // 10 + 31 = 41 and month 4, so the age is 0 years 2 months 21 days.
            dayNow + calendar.apply { add(Calendar.MONTH, -1) }.getActualMaximum(Calendar.DAY_OF_MONTH)
        } else {
            currentMonthNumber = monthNow
            dayNow
        }
        // A month borrow is needed when the birth month is still ahead of the current month after
        // any day borrow.
        if (monthOfBirth > currentMonthNumber) {
            currentYearNumber = yearNow - 1
            currentMonthNumber += 12
        } else {
            currentYearNumber = yearNow
        }
        val daysOfAge = currentDayNumber - dayOfBirth
        val monthsOfAge = currentMonthNumber - monthOfBirth
        val yearsOfAge = currentYearNumber - yearOfBirth
        // Only a value of exactly 1 takes the singular word, so 0 uses the plural form.
        val days: String = if (daysOfAge == 1) {
            resources.getString(R.string.day)
        } else {
            resources.getString(R.string.days)
        }
        val months: String = if (monthsOfAge == 1) {
            resources.getString(R.string.month)
        } else {
            resources.getString(R.string.months)
        }
        val years: String = if (yearsOfAge == 1) {
            resources.getString(R.string.year)
        } else {
            resources.getString(R.string.years)
        }
        val stringBuilder: StringBuilder = StringBuilder()
        stringBuilder.append(resources.getString(R.string.age))
        stringBuilder.append(" ")
        stringBuilder.append(yearsOfAge)
        stringBuilder.append(" ")
        stringBuilder.append(years)
        stringBuilder.append(" ")
        stringBuilder.append(monthsOfAge)
        stringBuilder.append(" ")
        stringBuilder.append(months)
        stringBuilder.append(" ")
        stringBuilder.append(daysOfAge)
        stringBuilder.append(" ")
        stringBuilder.append(days)
        requireView().findViewById<TextView>(R.id.tvAge).text = stringBuilder.toString()
    }

    /**
     * Reads the picker whether or not the user changed it and always sets dateOfBirthSet. Closing
     * once therefore stores the shown date, which is 1 January 2020 if it was never touched.
     */
    private fun saveDateOfBirthToMemory() {

        val myPreferences = MyPreferences()
        val yearOfBirth: Int
        val monthOfBirth: Int
        val dayOfBirth: Int

        val ageSetPicker: DatePicker = requireView().findViewById(R.id.datePickerAge)
        yearOfBirth = ageSetPicker.year
        monthOfBirth = ageSetPicker.month
        dayOfBirth = ageSetPicker.dayOfMonth
        val context = context
        if (context != null) {
            myPreferences.putBoolean(context,"dateOfBirthSet"+idOfSelectedTracker,true)
            myPreferences.putInt(context,"yearOfBirth"+idOfSelectedTracker, yearOfBirth)
            myPreferences.putInt(context,"monthOfBirth"+idOfSelectedTracker, monthOfBirth)
            myPreferences.putInt(context,"dayOfBirth"+idOfSelectedTracker, dayOfBirth)
        }

    }

    private fun saveGenderToMemory(gender: String) {

        val myPreferences = MyPreferences()
        val context = context
        if (context != null) {
            myPreferences.putString(context,"gender"+idOfSelectedTracker, gender)
        }
    }

    /**
     * Saves before the removal so the picker is still reachable through requireView. The removal
     * goes through the activity's supportFragmentManager and then shows the activity's bottom
     * navigation again.
     */
    private fun closeFragment(){
        saveDateOfBirthToMemory()

        activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
        activity?.findViewById<BottomNavigationView>(R.id.bttm_nav)?.visibility = View.VISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pet_profile, container, false)
    }

}
