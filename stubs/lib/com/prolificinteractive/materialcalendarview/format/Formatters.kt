// Stand-in for material-calendarview 2.x's MonthArrayTitleFormatter and ArrayWeekDayFormatter (the platform calendar draws its own titles)
package com.prolificinteractive.materialcalendarview.format

class MonthArrayTitleFormatter(val monthLabels: Array<CharSequence>)

class ArrayWeekDayFormatter(val weekDayLabels: Array<CharSequence>)
