/*
 * Shows a pet tracker's activity as a bar chart in two modes: daily, where a calendar date yields
 * 24 hourly bars, and monthly, where a year and a month button yield 31 daily bars. Both modes
 * send a Retrofit request for the tracker held by TrackerInformationHandler. They turn the JSON
 * answer into a list of ints and pass it to setBarChart, which fills the percentage labels through
 * setPercentages and then colors each bar through getRightColor. Those two helpers pick their
 * thresholds from the list length: fewer than 27 values means the hourly scale, and 27 or more
 * means the daily one. The shared request field lets only the most recent call, of either mode,
 * reach the chart. The views exist only after onCreateView, so setListeners and setCalendar must
 * run from onViewCreated or later.
 */
package com.weldalia.mykispot.fragments.pet_fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.TrackerInformationHandler
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import com.prolificinteractive.materialcalendarview.format.ArrayWeekDayFormatter
import com.prolificinteractive.materialcalendarview.format.MonthArrayTitleFormatter
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar

class StatisticPetFragment : Fragment() {
    /**
     * Mode keys compared with equals in handleButtonsLayoutForChangingZones.
     */
    private val DAILY = "daily"
    private val MONTHLY = "monthly"
    private var key = DAILY
    /**
     * Year text used to build the monthly key; empty until selectCurrentMonthAndYear or a year
     * arrow copies it from tvYearInStatistics.
     */
    private var year = ""
    /**
     * Two-digit month, "01" to "12", joined with year into the yyyy-MM key for getStatisticAll. It
     * stays empty until monthly mode or a month button sets it; an empty value gives a key ending
     * in a dash that matches no day, so every bar is 0.
     */
    private var selectedMonth = ""
    /** The last request sent; an earlier one that answers later is ignored, so the chart shows the last choice. */
    private var request: Call<JsonObject>? = null
    /**
     * setListeners and setCalendar both call requireView, which throws before the view exists, so
     * they run here rather than in onCreateView; setCalendar also sends the first daily request,
     * for today.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setListeners()
        setCalendar()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_statistic_pet, container, false)

    }

    /**
     * Makes the activity's bottom navigation visible again when this fragment is destroyed; the ?.
     * calls skip this when there is no activity or no such view.
     */
    override fun onDestroy() {
        super.onDestroy()
        activity?.findViewById<BottomNavigationView>(R.id.bttm_nav)?.visibility = View.VISIBLE
    }

    /**
     * Wires the click handlers: the year arrows and month buttons feed getStatisticAll, and the
     * two tab buttons switch modes through handleButtonsLayoutForChangingZones.
     */
    private fun setListeners() {
        requireView().findViewById<ImageView>(R.id.minusYear).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                // Reads the year back from the label, not from the field, so the arrows step from
                // whatever is shown; a label that is not an integer makes toInt throw.
                var year = requireView().findViewById<TextView>(R.id.tvYearInStatistics).text.toString().toInt()
                year -= 1
                requireView().findViewById<TextView>(R.id.tvYearInStatistics).setText(year.toString())
                // The local year shadows the field, so the qualified name is needed to store the
                // new text where the month buttons read it.
                this@StatisticPetFragment.year = requireView().findViewById<TextView>(R.id.tvYearInStatistics).text.toString()
                // Keeps selectedMonth and refetches with the new year, so stepping back from month
                // "05" requests the same month one year earlier.
                getStatisticAll(this@StatisticPetFragment.year + "-" + selectedMonth)

            }
        })

        requireView().findViewById<ImageView>(R.id.plusYear).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                var year = requireView().findViewById<TextView>(R.id.tvYearInStatistics).text.toString().toInt()
                year += 1
                requireView().findViewById<TextView>(R.id.tvYearInStatistics).setText(year.toString())
                this@StatisticPetFragment.year = requireView().findViewById<TextView>(R.id.tvYearInStatistics).text.toString()
                getStatisticAll(this@StatisticPetFragment.year + "-" +  selectedMonth)

            }
        })

        // Each month button stores its two-digit month and sends the request for year-month. It
        // then clears every month's selected state and marks only itself, so one month stays
        // highlighted.
        requireView().findViewById<Button>(R.id.btnJanuary).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                selectedMonth = "01"
                getStatisticAll(year + "-01")
                deselectAllMonths()
                requireView().findViewById<Button>(R.id.btnJanuary).isSelected = true

            }
        })

        requireView().findViewById<Button>(R.id.btnFeb).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                selectedMonth = "02"
                getStatisticAll(year + "-02")
                deselectAllMonths()
                requireView().findViewById<Button>(R.id.btnFeb).isSelected = true

            }
        })

        requireView().findViewById<Button>(R.id.btnMar).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                selectedMonth = "03"
                getStatisticAll(year + "-03")
                deselectAllMonths()
                requireView().findViewById<Button>(R.id.btnMar).isSelected = true

            }
        })

        requireView().findViewById<Button>(R.id.btnApr).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                selectedMonth = "04"
                getStatisticAll(year + "-04")
                deselectAllMonths()
                requireView().findViewById<Button>(R.id.btnApr).isSelected = true

            }
        })

        requireView().findViewById<Button>(R.id.btnMay).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                selectedMonth = "05"
                getStatisticAll(year + "-05")
                deselectAllMonths()
                requireView().findViewById<Button>(R.id.btnMay).isSelected = true

            }
        })

        requireView().findViewById<Button>(R.id.btnJun).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                selectedMonth = "06"
                getStatisticAll(year + "-06")
                deselectAllMonths()
                requireView().findViewById<Button>(R.id.btnJun).isSelected = true

            }
        })

        requireView().findViewById<Button>(R.id.btnJul).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                selectedMonth = "07"
                getStatisticAll(year + "-07")
                deselectAllMonths()
                requireView().findViewById<Button>(R.id.btnJul).isSelected = true

            }
        })

        requireView().findViewById<Button>(R.id.btnAug).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                selectedMonth = "08"
                getStatisticAll(year + "-08")
                deselectAllMonths()
                requireView().findViewById<Button>(R.id.btnAug).isSelected = true

            }
        })

        requireView().findViewById<Button>(R.id.btnSep).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                selectedMonth = "09"
                getStatisticAll(year + "-09")
                deselectAllMonths()
                requireView().findViewById<Button>(R.id.btnSep).isSelected = true

            }
        })

        requireView().findViewById<Button>(R.id.btnOct).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                selectedMonth = "10"
                getStatisticAll(year + "-10")
                deselectAllMonths()
                requireView().findViewById<Button>(R.id.btnOct).isSelected = true
            }
        })

        requireView().findViewById<Button>(R.id.btnNov).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                selectedMonth = "11"
                getStatisticAll(year + "-11")
                deselectAllMonths()
                requireView().findViewById<Button>(R.id.btnNov).isSelected = true
            }
        })

        requireView().findViewById<Button>(R.id.btnDec).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                selectedMonth = "12"
                getStatisticAll(year + "-12")
                deselectAllMonths()
                requireView().findViewById<Button>(R.id.btnDec).isSelected = true
            }
        })

        requireView().findViewById<ImageButton>(R.id.backButtonInStatisticsPet).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                closeFragment()
            }
        })

        // The tabs only switch mode; the request for the new mode is sent inside
        // handleButtonsLayoutForChangingZones.
        requireView().findViewById<Button>(R.id.buttonForDaily).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                handleButtonsLayoutForChangingZones(DAILY)
            }
        })

        requireView().findViewById<Button>(R.id.buttonForMonthly).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                handleButtonsLayoutForChangingZones(MONTHLY)
            }
        })
    }

    /**
     * Switches mode by toggling visibility and tab colors; a keyMode other than DAILY or MONTHLY
     * changes nothing.
     */
    private fun handleButtonsLayoutForChangingZones(keyMode : String) {
        if (keyMode.equals(DAILY)) {
            Toast.makeText(context,R.string.daily,Toast.LENGTH_SHORT).show()
            requireView().findViewById<HorizontalScrollView>(R.id.hsMonths).visibility = View.INVISIBLE
            requireView().findViewById<MaterialCalendarView>(R.id.cvCalendarInStatisticsSteps).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.buttonForDaily).setTextColor(Color.parseColor("#009490"))
            requireView().findViewById<Button>(R.id.buttonForMonthly).setTextColor(Color.parseColor("#707070"))
            requireView().findViewById<View>(R.id.lineUnderButtonForDaily).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.lineUnderButtonForMonthly).visibility = View.INVISIBLE
            // The rest and extreme cards appear only in daily mode, because only the hourly scale
            // in setPercentages counts those two bands.
            requireView().findViewById<RelativeLayout>(R.id.cardRest).visibility = RelativeLayout.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.cardExtreme).visibility = RelativeLayout.VISIBLE
            // Re-running setCalendar resets the calendar to today and refetches today's hourly
            // data, so the chart does not keep the monthly bars after the switch.
            setCalendar()
        }

        if (keyMode.equals(MONTHLY)) {
            Toast.makeText(context,R.string.monthly,Toast.LENGTH_SHORT).show()
            requireView().findViewById<HorizontalScrollView>(R.id.hsMonths).visibility = View.VISIBLE
            requireView().findViewById<MaterialCalendarView>(R.id.cvCalendarInStatisticsSteps).visibility = View.INVISIBLE
            requireView().findViewById<Button>(R.id.buttonForMonthly).setTextColor(Color.parseColor("#009490"))
            requireView().findViewById<Button>(R.id.buttonForDaily).setTextColor(Color.parseColor("#707070"))
            requireView().findViewById<View>(R.id.lineUnderButtonForMonthly).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.lineUnderButtonForDaily).visibility = View.INVISIBLE
            // Hidden here because the daily scale in setPercentages leaves rest and extreme at
            // zero.
            requireView().findViewById<RelativeLayout>(R.id.cardRest).visibility = RelativeLayout.INVISIBLE
            requireView().findViewById<RelativeLayout>(R.id.cardExtreme).visibility = RelativeLayout.INVISIBLE

            // Sets selectedMonth and year to the current ones before the request, so later year
            // arrows and month buttons build on the same key.
            selectCurrentMonthAndYear()
            val today =LocalDate.now().toString()
            // LocalDate.toString gives ISO yyyy-MM-dd, so dropping the last three characters
            // leaves the yyyy-MM key that getStatisticAll matches day strings against.
            getStatisticAll(today.dropLast(3))

        }
    }

    /**
     * Removes only this fragment and commits asynchronously; the transaction is not added to the
     * back stack.
     */
    private fun closeFragment() {
        activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
    }

    /**
     * Limits the calendar to a range ending today, starts weeks on Monday and labels months and
     * weekdays from string arrays. It also fetches hourly data whenever a date is picked. It runs
     * on first display and on each switch to daily mode; setting the date listener again replaces
     * the earlier one.
     */
    private fun setCalendar() {
        requireView().findViewById<MaterialCalendarView>(R.id.cvCalendarInStatisticsSteps).setCurrentDate(LocalDate.now())
        requireView().findViewById<MaterialCalendarView>(R.id.cvCalendarInStatisticsSteps).setSelectedDate(LocalDate.now())
        // The edited state takes effect only at commit(); the maximum date of today blocks picking
        // future days.
        requireView().findViewById<MaterialCalendarView>(R.id.cvCalendarInStatisticsSteps).state().edit()
            .setMaximumDate(LocalDate.now())
            .setFirstDayOfWeek(DayOfWeek.MONDAY)
            .setMinimumDate(LocalDate.of(2020, 3, 20))
            .commit()
        requireView().findViewById<MaterialCalendarView>(R.id.cvCalendarInStatisticsSteps).setTitleFormatter(
            MonthArrayTitleFormatter(
                resources
                    .getTextArray(R.array.custom_months)
            )
        )
        requireView().findViewById<MaterialCalendarView>(R.id.cvCalendarInStatisticsSteps).setWeekDayFormatter(
            ArrayWeekDayFormatter(resources.getTextArray(R.array.custom_weekdays))
        )
        requireView().findViewById<MaterialCalendarView>(R.id.cvCalendarInStatisticsSteps).setOnDateChangedListener(
            object :OnDateSelectedListener{
                override fun onDateSelected(
                    widget: MaterialCalendarView,
                    date: CalendarDay,
                    selected: Boolean
                ) {
                    // CalendarDay.date is a LocalDate, so toString gives the yyyy-MM-dd string
                    // that the day endpoint receives.
                    getStatisticForDay(date.date.toString())
                }

            })

        val today =LocalDate.now().toString()
        // Loads today's hours right away, matching the date selected above.
        getStatisticForDay(today)
    }

    /**
     * Draws one bar per value at x = index, with touch disabled, value labels hidden and no
     * legend, description, grid or y axes. An empty list returns before anything changes, leaving
     * the old chart and percentages in place.
     */
    private fun setBarChart(totalSteps: ArrayList<Int>) {
        if (totalSteps.size < 1)
            return
        // Percentages are set first and from the same list, so the labels and bars describe one
        // response.
        setPercentages(totalSteps)
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).clear()
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).setTouchEnabled(false)
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).xAxis.setDrawGridLines(false)
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).axisLeft.setDrawAxisLine(false)
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).legend.isEnabled = false
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).description.isEnabled = false
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).setScaleEnabled(true)
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).viewPortHandler.setMaximumScaleX(3F)
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).viewPortHandler.setMaximumScaleY(1F)

        val steps = ArrayList<BarEntry>()
        steps.clear()
        var index =0
        var colors = ArrayList<Int>()
        totalSteps.forEach{
            val yValue = it
            steps.add(BarEntry(index.toFloat(), yValue.toFloat()))
            // Color depends on both the list length and the value; getRightColor holds the
            // thresholds.
            colors.add(getRightColor(totalSteps.size,yValue))
            index++

        }

        val barDataSet = BarDataSet(steps,"Steps")
        barDataSet.setColors(colors)
        // Bars grow over 1000 ms each time new data arrives.
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).animateY(1000)

        val data = BarData(barDataSet)

        val formatter: ValueFormatter = object : ValueFormatter() {
            // Shows 1-based numbers on even indexes only: index 0 reads "1", index 1 is blank and
            // index 2 reads "3", thinning 24 or 31 labels to every other bar.
            override fun getAxisLabel(value: Float, axis: AxisBase?): String? {
                return if (value.toInt() % 2 == 0) (value.toInt() + 1).toString() else ""
            }
        }

        // Asks for one label per bar so the formatter sees each index rather than a spread the
        // library picks.
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).xAxis.setLabelCount(totalSteps.size)
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).xAxis.position = XAxis.XAxisPosition.BOTTOM
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).axisRight.isEnabled = false
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).axisLeft.isEnabled = false
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).setDrawGridBackground(false);
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).xAxis.valueFormatter = formatter

        data.setDrawValues(false)
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).data = data
        // invalidate triggers the redraw with the new data.
        requireView().findViewById<BarChart>(R.id.barChartStatisticsPet).invalidate()
    }

    /**
     * Returns the element for key, or null when the key is absent or holds JSON null, so callers
     * test both cases at once.
     */
    fun getNullable(jsonObject : JsonObject, key : String): JsonElement? {
        val res = jsonObject.get(key)
        if (res != null) {
            return if (res.isJsonNull) null else res
        }
        return null
    }

    /**
     * Requests the hourly moves for one yyyy-MM-dd day and turns the data object into exactly 24
     * values, one per hour key from "0" to "23".
     */
    private fun getStatisticForDay(day: String) {
        val id = TrackerInformationHandler.selectedTracker.id
        val apiInterface = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)
        // The call is stored in request before enqueue, so a later request of either mode makes
        // this callback return early.
        apiInterface.statisticPetForDay(Token.authorization,id,day).also { request = it }.enqueue(object :Callback<JsonObject>{
            override fun onResponse(
                call: Call<JsonObject>,
                response: Response<JsonObject>
            ) {
                // Returns when the fragment is no longer added, when its views may be gone, or
                // when a newer call has replaced this one.
                if (!isAdded || call != request) return
                val body = response.body()
                val isok = body?.get("isok")?.asBoolean
                // Success needs both HTTP 200 and an isok field that is true; a missing body or
                // field makes isok null and leads to the toast.
                if (response.code() == 200 && isok == true) {
                    val values = ArrayList<Int>()
                    // The !! throws if an answer that passed the check above has no data object.
                    val data = body?.getAsJsonObject("data")!!
                    for (i in 0..23) {
                        if (getNullable(data,i.toString()) != null) {
                            var actual = data.get(i.toString()).asInt
                            // A recorded 0 becomes 2 so it stays apart from a missing hour. In
                            // setPercentages, 2 counts as rest, while a missing hour is stored as
                            // 0 and left out of the percentage base. Both get the rest color.
                            if (actual == 0)
                                actual += 2
                            values.add(actual)

                        }
                        else
                            values.add(0)
                    }
                    setBarChart(values)
                }
                else
                    Toast.makeText(context,R.string.problem_with_getting_activity, Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                if (!isAdded || call != request) return
                Toast.makeText(context,R.string.problem_with_getting_activity, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Fetches the whole history for the tracker and keeps only the days of monthChosen (yyyy-MM).
     * It always produces 31 values, so days a month lacks, such as the 30th of February, stay 0.
     */
    private fun getStatisticAll(monthChosen: String) {
        val id = TrackerInformationHandler.selectedTracker.id
        val apiInterface = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.statisticPetAll(Token.authorization,id).also { request = it }.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (!isAdded || call != request) return
                val body = response.body()
                val isok = body?.get("isok")?.asBoolean
                if (response.code() == 200 && isok == true) {
                    val data = body?.getAsJsonObject("data")!!
                    val values = ArrayList<Int>()
                    val days = data.getAsJsonArray("days")
                    // For each day number the loop scans the full days array, so the work is 31
                    // times its length.
                    for (i in 1..31) {
                        days.forEach {
                            val jsonObject = it as JsonObject
                            val day = jsonObject.get("day").asString
                            // Zero-pads single digits: i = 5 gives monthChosen-05 and i = 12 gives
                            // monthChosen-12, matching ISO day strings.
                            val dayToMatch = if (i > 9) (monthChosen + "-" + i) else (monthChosen + "-0" + i)
                            if (day == dayToMatch){
                                // Stored as totalMoves + 1, so a recorded 0 becomes 1 and stays
                                // apart from a missing day's 0. A sum below 0 is stored as 0; for
                                // example, totalMoves of -3 gives -2.
                                if (jsonObject.get("totalMoves").asInt + 1 < 0)
                                    values.add(0)
                                else
                                    values.add(jsonObject.get("totalMoves").asInt + 1)

                            }
                        }
                        // Pads with 0 when no entry matched, which keeps values.size equal to i,
                        // so index i - 1 is day i; this holds while days has at most one entry per
                        // date.
                        if (values.size != i)
                            values.add(0)
                    }

                    setBarChart(values)


                }
                else
                    Toast.makeText(context,R.string.problem_with_getting_activity,Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                if (!isAdded || call != request) return
                Toast.makeText(context,R.string.problem_with_getting_activity,Toast.LENGTH_SHORT).show()
            }
        })
    }


    /**
     * Maps a value to a color resource. Below 27 values (24 hourly bars), 0–10 is rest, 11–50 low,
     * 51–200 medium, 201–400 high and anything else extreme. Otherwise (31 daily bars), 0–200 is
     * low, 201–500 medium and anything else high. For example, 120 gives colorMedium on the hourly
     * scale and colorLow on the daily one.
     */
    private fun getRightColor(arraySize: Int, steps: Int):Int {
        if (arraySize < 27){
            if (steps in 0..10) {
                context?.let {
                    return ContextCompat.getColor(
                        it,
                        R.color.colorRest
                    )
                }

            }
            if (steps in 11..50) {
                context?.let { return ContextCompat.getColor(
                    it,
                    R.color.colorLow
                ) }

            }
            if (steps in 51..200) {
                context?.let { return ContextCompat.getColor(
                    it,
                    R.color.colorMedium
                ) }

            }
            if (steps in 201..400) {
                context?.let { return ContextCompat.getColor(
                    it,
                    R.color.colorHigh
                ) }

            }
            // Reached on the hourly scale for values above 400 or below 0.
            context?.let { return ContextCompat.getColor(
                it,
                R.color.colorExtreme
            ) }
        }
        else {
            if (steps in 0..200) {
                context?.let { return ContextCompat.getColor(
                    it,
                    R.color.colorLow
                ) }

            }
            if (steps in 201..500) {
                context?.let { return ContextCompat.getColor(
                    it,
                    R.color.colorMedium
                ) }

            }
        }
        // Reached for daily values above 500 or below 0, and also whenever context is null, since
        // then every let above is skipped.
        context?.let { return ContextCompat.getColor(
            it,
            R.color.colorHigh
        ) }

        // Without a context no resource color can be read, so a fixed parsed color is returned.
        return Color.parseColor("#FDD835")
    }

    /**
     * Counts the values per band, leaving zeros out of the base, and writes each band's integer
     * percentage into its label. The hourly bands match the color bands, except that 0 is not
     * counted as rest; the daily scale fills only low, medium and high.
     */
    private fun setPercentages(totalSteps: ArrayList<Int>) {
        var rest = 0
        var low = 0
        var medium = 0
        var high =0
        var extreme = 0
        var sumZero = 0
        if (totalSteps.size < 27) {
            totalSteps.forEach {
                val steps = it
                if (steps == 0){
                    sumZero++
                }
                else  if (steps in 1..10){
                    rest++
                }
                else if (steps in 11..50){
                    low++
                }
                else if (steps in 51..200) {
                    medium++
                }
                else if(steps in 201..400) {
                    high++
                }
                else if(steps > 400) {
                    extreme++
                }
            }
        }
        else {
            totalSteps.forEach {

                val steps = it
                if (steps == 0)
                    sumZero++
                else if (steps in 1..200)
                    low++
                else if (steps in 201..500)
                    medium++
                else if (steps > 500)
                    high++
            }
        }

        // If every value is 0 there is no base, so all labels read 0% instead of dividing by zero.
        if ((totalSteps.size - sumZero) == 0){
            requireView().findViewById<TextView>(R.id.textRest).setText("0%")
            requireView().findViewById<TextView>(R.id.textLow).setText("0%")
            requireView().findViewById<TextView>(R.id.textMedium).setText("0%")
            requireView().findViewById<TextView>(R.id.textHigh).setText("0%")
            requireView().findViewById<TextView>(R.id.textExtreme).setText("0%")
        }
        else {
            // Integer division truncates: with 24 hours, 4 of them 0 and 3 in rest, the base is 20
            // and rest shows 300 / 20 = 15%. The labels can add up to less than 100; for example,
            // three non-zero values in three bands show 33% each.
            requireView().findViewById<TextView>(R.id.textRest).setText(((rest * 100) / (totalSteps.size - sumZero)).toString() + "%")
            requireView().findViewById<TextView>(R.id.textLow).setText(((low * 100) / (totalSteps.size - sumZero)).toString() + "%")
            requireView().findViewById<TextView>(R.id.textMedium).setText(((medium * 100) / (totalSteps.size - sumZero)).toString() + "%")
            requireView().findViewById<TextView>(R.id.textHigh).setText(((high * 100) / (totalSteps.size - sumZero)).toString() + "%")
            requireView().findViewById<TextView>(R.id.textExtreme).setText(((extreme * 100) / (totalSteps.size - sumZero)).toString() + "%")
        }
    }

    /**
     * Highlights today's month button and sets selectedMonth and year to the current month and
     * year, so the first monthly request and the year arrows share one key.
     */
    private fun selectCurrentMonthAndYear() {
        deselectAllMonths()
        val today =LocalDate.now().toString()
        // From yyyy-MM-dd, dropLast(3) removes -dd and drop(5) removes yyyy-, leaving the
        // two-digit month that the when matches.
        val current = today.dropLast(3).drop(5)
        when(current) {
            "01" -> {
                requireView().findViewById<Button>(R.id.btnJanuary).isSelected = true
                selectedMonth = "01"
            }
            "02" -> {
                requireView().findViewById<Button>(R.id.btnFeb).isSelected = true
                selectedMonth = "02"
            }
            "03" -> {
                requireView().findViewById<Button>(R.id.btnMar).isSelected = true
                selectedMonth = "03"
            }
            "04" -> {
                requireView().findViewById<Button>(R.id.btnApr).isSelected = true
                selectedMonth = "04"
            }
            "05" -> {
                requireView().findViewById<Button>(R.id.btnMay).isSelected = true
                selectedMonth = "05"
            }
            "06" -> {
                requireView().findViewById<Button>(R.id.btnJun).isSelected = true
                selectedMonth = "06"
            }
            "07" -> {
                requireView().findViewById<Button>(R.id.btnJul).isSelected = true
                selectedMonth = "07"
            }
            "08" -> {
                requireView().findViewById<Button>(R.id.btnAug).isSelected = true
                selectedMonth = "08"
            }
            "09" -> {
                requireView().findViewById<Button>(R.id.btnSep).isSelected = true
                selectedMonth = "09"
            }
            "10" -> {
                requireView().findViewById<Button>(R.id.btnOct).isSelected = true
                selectedMonth = "10"
            }
            "11" -> {
                requireView().findViewById<Button>(R.id.btnNov).isSelected = true
                selectedMonth = "11"
            }
            "12" -> {
                requireView().findViewById<Button>(R.id.btnDec).isSelected = true
                selectedMonth = "12"
            }
        }

        // The year comes from Calendar while the month came from LocalDate; both read the device
        // clock.
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)

        requireView().findViewById<TextView>(R.id.tvYearInStatistics).setText(year.toString())
        // Stored as the label's text so the field and the displayed year match for the arrows and
        // month buttons.
        this.year = requireView().findViewById<TextView>(R.id.tvYearInStatistics).text.toString()
    }

    /**
     * Clears the highlight on all twelve month buttons; callers then select at most one.
     */
    private fun deselectAllMonths() {
        requireView().findViewById<Button>(R.id.btnJanuary).isSelected = false
        requireView().findViewById<Button>(R.id.btnFeb).isSelected = false
        requireView().findViewById<Button>(R.id.btnMar).isSelected = false
        requireView().findViewById<Button>(R.id.btnApr).isSelected = false
        requireView().findViewById<Button>(R.id.btnMay).isSelected = false
        requireView().findViewById<Button>(R.id.btnJun).isSelected = false
        requireView().findViewById<Button>(R.id.btnJul).isSelected = false
        requireView().findViewById<Button>(R.id.btnAug).isSelected = false
        requireView().findViewById<Button>(R.id.btnSep).isSelected = false
        requireView().findViewById<Button>(R.id.btnOct).isSelected = false
        requireView().findViewById<Button>(R.id.btnNov).isSelected = false
        requireView().findViewById<Button>(R.id.btnDec).isSelected = false
    }

    companion object {
        const val STATISTICS_PET_TAG = "statisticPet"
    }
}
