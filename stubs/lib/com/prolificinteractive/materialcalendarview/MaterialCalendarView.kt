// Stand-in for material-calendarview 2.x's MaterialCalendarView, CalendarDay and OnDateSelectedListener: the platform CalendarView does the picking
package com.prolificinteractive.materialcalendarview

import android.content.Context
import android.util.AttributeSet
import android.widget.CalendarView
import android.widget.FrameLayout
import com.prolificinteractive.materialcalendarview.format.ArrayWeekDayFormatter
import com.prolificinteractive.materialcalendarview.format.MonthArrayTitleFormatter
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId

class CalendarDay(val date: LocalDate)

fun interface OnDateSelectedListener {
    fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean)
}

class MaterialCalendarView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs),
    CalendarView.OnDateChangeListener {
    val calendarView = CalendarView(context)
    var selectedDate: CalendarDay? = null
        private set
    var titleFormatter: MonthArrayTitleFormatter? = null
        private set
    var weekDayFormatter: ArrayWeekDayFormatter? = null
        private set
    private var listener: OnDateSelectedListener? = null

    init {
        addView(calendarView)
        calendarView.setOnDateChangeListener(this)
    }

    private fun millis(date: LocalDate) = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    fun setCurrentDate(date: LocalDate) {
        // The platform calendar's date is its selected day, so this also highlights the day,
        // whereas material-calendarview's setCurrentDate only shows that day's month.
        calendarView.date = millis(date)
    }

    fun setSelectedDate(date: LocalDate) {
        selectedDate = CalendarDay(date)
        calendarView.date = millis(date)
    }

    fun setTitleFormatter(formatter: MonthArrayTitleFormatter) {
        titleFormatter = formatter
    }

    fun setWeekDayFormatter(formatter: ArrayWeekDayFormatter) {
        weekDayFormatter = formatter
    }

    fun setOnDateChangedListener(listener: OnDateSelectedListener) {
        this.listener = listener
    }

    /** A day picked on the platform calendar (month 0-based) becomes the selected date. */
    override fun onSelectedDayChange(view: CalendarView, year: Int, month: Int, dayOfMonth: Int) {
        val day = CalendarDay(LocalDate.of(year, month + 1, dayOfMonth))
        selectedDate = day
        listener?.onDateSelected(this, day, true)
    }

    fun state() = State()

    inner class State {
        fun edit() = this
        fun setMinimumDate(date: LocalDate) = apply { calendarView.minDate = millis(date) }
        fun setMaximumDate(date: LocalDate) = apply { calendarView.maxDate = millis(date) }
        fun setFirstDayOfWeek(day: DayOfWeek) = apply { calendarView.firstDayOfWeek = day.value % 7 + 1 }
        // Empty in this stub, because each setter above has already changed the platform calendar,
        // whereas material-calendarview applies the edited state only on commit.
        fun commit() {}
    }
}
