/*
 * Drives HomeActivity under Robolectric by tapping the same views a user would, then reads back
 * map markers, list rows, chart bars, toasts and stored preferences, with the server state held in
 * Host.server. Each test opens home through open(), which keeps the activity in the home field and
 * calls settle(). settle() is called again after each action that sends requests, so assertions
 * run only once the OkHttp dispatcher has gone quiet. Several tests then close home while a
 * request is still pending and call Host.quiet(), so that late answer lands on a closed screen.
 */
package com.weldalia.mykispot

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.weldalia.mykispot.activities.HomeActivity
import com.weldalia.mykispot.fragments.EventsFragment
import com.weldalia.mykispot.fragments.HistoryMapFragment
import com.weldalia.mykispot.models.Event
import com.weldalia.mykispot.models.HistoryPoint
import com.weldalia.standin.Device
import com.weldalia.standin.Point
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.LocalDate

/** History map, playback, magnet, events list and the pet screens, reached from home as the user does. */
@RunWith(RobolectricTestRunner::class)
class HistoryPetJobsTest {
    /**
     * Computed once per test instance; every calendar pick, expected event date and monthly bar
     * index below derives from these two values.
     */
    private val today = LocalDate.now()
    private val yesterday = today.minusDays(1)

    /**
     * Set by open(); tests use it to find the matching entry in Host.opened by identity and close
     * that activity mid-request.
     */
    private var home: HomeActivity? = null

    /**
     * The default user comes from a fresh Host.account(). The also block stores the activity
     * before settle() runs, so it can already be reached through home.
     */
    private fun open(user: String = Host.account().first) = Host.home(user).also { home = it; settle() }

    /** Waits until no request has been running for 300 ms and the main looper is idle. */
    private fun settle() {
        // Dispatcher of the app's shared Retrofit OkHttp client; its runningCallsCount shows
        // whether any request is in flight.
        val calls = (RetrofitInstance.getRetrofitInstance().callFactory() as OkHttpClient).dispatcher
        // Start of the current quiet stretch in wall-clock ms; 0 means a request was seen running
        // or no quiet poll has happened yet.
        var quiet = 0L
        Host.waitFor("the requests to end") {
            // A running call resets the stamp to 0. The first poll with none running sets it, and
            // later quiet polls keep that first value.
            if (calls.runningCallsCount() > 0) quiet = 0 else if (quiet == 0L) quiet = System.currentTimeMillis()
            // Example: stamped at 1000, a poll at 1250 returns false and one at 1301 returns true.
            // A request seen running in between restarts the count, so a chain of requests where
            // each starts the next is waited out as a whole.
            quiet > 0 && System.currentTimeMillis() - quiet > 300
        }
    }

    /**
     * JUnit runs this after each test, failed ones included.
     */
    @After
    fun leave() = Host.close()

    private fun tap(home: HomeActivity, id: Int) = home.findViewById<View>(id).performClick()
    /**
     * The !! throws if no fragment has that tag, so a tab or screen that did not open fails the
     * test here.
     */
    private fun frag(home: HomeActivity, tag: String): Fragment = home.supportFragmentManager.findFragmentByTag(tag)!!
    private fun res(id: Int) = RuntimeEnvironment.getApplication().getString(id)
    /**
     * Resource id the ImageView's drawable was made from, as recorded by Robolectric's shadow;
     * compared with R.drawable ids to check which icon is set.
     */
    private fun drawableOf(v: ImageView) = shadowOf(v.drawable).createdFromResId

    /**
     * Switches to the history tab and returns its root view with the GoogleMap of the mapHistory
     * child fragment; map!! throws if the map is not yet set.
     */
    private fun history(home: HomeActivity): Pair<View, GoogleMap> {
        tap(home, R.id.historyMapFragmentNavigation)
        val f = frag(home, "historyMap")
        return f.requireView() to (f.childFragmentManager.findFragmentById(R.id.mapHistory) as SupportMapFragment).map!!
    }

    /**
     * Calls the calendar's day-change handler directly, as a tap would. The month is zero-based: a
     * LocalDate with monthValue 3 is passed as 2.
     */
    private fun pick(cv: MaterialCalendarView, d: LocalDate) = cv.onSelectedDayChange(cv.calendarView, d.year, d.monthValue - 1, d.dayOfMonth)

    /**
     * Day count as the age text words it: days(1) is "1 day", while days(0) and days(2) are "0
     * days" and "2 days".
     */
    private fun days(n: Int) = "$n " + if (n == 1) "day" else "days"

    /**
     * Marker titles in map order; the assertions compare them with point times.
     */
    private fun titles(map: GoogleMap) = map.markers.map { it.title }

    /**
     * Measures the list 1080 px wide and at most 10000 px tall, then lays it out so the
     * RecyclerView creates and binds rows. Only attached children are returned, so rows beyond
     * that height would not be included.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun v1_historyShowsThePointsOfTheDayPickedInTheCalendar() {
        // Right after opening, the map holds today's two points.
        val (view, map) = history(open())
        assertEquals(listOf("00:05:00", "00:20:00"), titles(map))
        // Picking yesterday sends a new request; settle() waits it out before the markers are
        // read.
        pick(view.findViewById(R.id.cvCalendar), yesterday)
        settle()
        assertEquals(listOf("09:00:00", "09:20:00", "09:40:00"), titles(map))
        assertEquals(LatLng(42.6950, 23.3200), map.markers[0].position)
        // Every marker must carry an icon that has a bitmap.
        assertTrue(map.markers.all { it.icon?.bitmap != null })
        // Home closed before a day's answer: the late answer does nothing.
        pick(view.findViewById(R.id.cvCalendar), today)
        // Closes home while today's request is still pending; Host.quiet() then lets that answer
        // arrive, and the test passes only if nothing throws.
        Host.opened.first { it.get() === home }.close()
        Host.quiet()
    }

    @Test
    fun v2_playbackShowsThePointsOneByOneThroughTheSpeedSteps() {
        val user = Host.account().first
        val (view, map) = history(open(user))
        pick(view.findViewById(R.id.cvCalendar), yesterday)
        settle()
        val play = view.findViewById<View>(R.id.rl_play)
        val icon = view.findViewById<ImageView>(R.id.iv_play)
        // The play button's tag holds the speed: x0 when stopped, then x1, x2 and x3 with each
        // click, each with its own icon.
        assertEquals("x0", play.tag)
        play.performClick()
        assertEquals("x1" to R.drawable.play_x1, play.tag to drawableOf(icon))
        // At x1 the first point appears alone with its info window open.
        Host.waitFor("the first point") { map.markers.size == 1 && map.markers[0].isInfoWindowShown }
        play.performClick()
        assertEquals("x2" to R.drawable.play_x2, play.tag to drawableOf(icon))
        play.performClick()
        assertEquals("x3" to R.drawable.play_x3, play.tag to drawableOf(icon))
        // After the last point, playback stops by itself: the tag returns to x0 and all three
        // markers stay.
        Host.waitFor("the end of playback") { play.tag == "x0" && map.markers.size == 3 }
        assertEquals(listOf("09:00:00", "09:20:00", "09:40:00"), titles(map))
        // Stopped playback brings back the idle play icon.
        assertEquals(R.drawable.play_trackers_on_map_history, drawableOf(icon))
        // Refused (the password was changed elsewhere), playback ends with no points and can start again.
        Host.server.accounts[user]!!.password = "Other1!x"
        play.performClick()
        Host.waitFor("play refused") { play.tag == "x0" && map.markers.isEmpty() }
        // Restored, so the later steps of this test are accepted again.
        Host.server.accounts[user]!!.password = "Abc12!x"
        // With no network, the same.
        try { System.setProperty("mykispot.api.url", "http://127.0.0.1:1/api/"); play.performClick(); Host.waitFor("play failed") { play.tag == "x0" } } finally { Host.server.pointAppHere() }
        // A day picked during playback ends it: only that day's points stay.
        play.performClick()
        Host.waitFor("the first point again") { map.markers.size == 1 }
        pick(view.findViewById(R.id.cvCalendar), today)
        // Lets 1.5 s of wall time pass so that a step already scheduled by the old playback would
        // have run; the titles then show it drew nothing.
        val end = System.currentTimeMillis() + 1500
        Host.waitFor("the old playback's next step") { System.currentTimeMillis() > end }
        // Only today's two points remain after the old playback's step.
        assertEquals(listOf("00:05:00", "00:20:00"), titles(map))
    }

    @Test
    fun v3_magnetThinsOutClosePointsAndBack() {
        val (user, id) = Host.account()
        // A thousandth of a degree of latitude is about 111 m, so the later points lie about 33,
        // 111 (typed WiFi) and 67 m north of the first.
        Host.server.devices[id] = Device(positions = listOf(Point(0, "00:01:00", 42.0, 23.0), Point(0, "00:02:00", 42.0003, 23.0),
            Point(0, "00:03:00", 42.0010, 23.0, "WiFi"), Point(0, "00:04:00", 42.0006, 23.0)))
        val (view, map) = history(open(user))
        // Magnet starts off, so all four points are shown.
        Host.waitFor("today's points") { map.markers.size == 4 }
        view.findViewById<View>(R.id.rl_magnet).performClick()
        // Thinned: the 33 m point and the WiFi point at 111 m go, while the first and the 67 m
        // point stay.
        Host.waitFor("thinned points") { titles(map) == listOf("00:01:00", "00:04:00") }
        assertEquals(R.drawable.magnet_on_history_new, drawableOf(view.findViewById(R.id.iv_magnet)))
        view.findViewById<View>(R.id.rl_magnet).performClick()
        Host.waitFor("all points") { map.markers.size == 4 }
        assertEquals(R.drawable.magnet_off_history_new, drawableOf(view.findViewById(R.id.iv_magnet)))
    }

    @Test
    fun v4_eventsTabListsTheTrackersEvents() {
        val home = open()
        // Read after home has loaded; the zone-entry and zone-exit rows embed this nickname.
        val name = TrackerInformationHandler.selectedTracker.nickname
        tap(home, R.id.eventsFragmentNavigation)
        val list = frag(home, "events").requireView().findViewById<RecyclerView>(R.id.listEvents)
        Host.waitFor("the events") { list.adapter?.itemCount == 5 }
        // Each row is reduced to "text|date" paired with its icon's resource id.
        val shown = rows(list).map { r ->
            listOf(r.findViewById<TextView>(R.id.eventText).text, r.findViewById<TextView>(R.id.dateOfEvent).text).joinToString("|") to
                drawableOf(r.findViewById(R.id.eventIcon))
        }
        // Yesterday's events show the day of month and the month's short name from resources, e.g.
        // day 5 of month 3 gives "5 " plus the mar string; today's events show only the time.
        val y = "${yesterday.dayOfMonth} ${res(listOf(R.string.jan, R.string.feb, R.string.mar, R.string.apr, R.string.may, R.string.jun,
            R.string.jul, R.string.aug, R.string.sep, R.string.oct, R.string.nov, R.string.dec)[yesterday.monthValue - 1])}"
        // Expected newest first: today's two events, then yesterday's from 18:00 down to 09:10.
        assertEquals(listOf("SOS alarm|00:15:00" to R.drawable.sos_for_events_icon,
            "Battery full|00:10:00" to R.drawable.info_icon,
            "Low battery|$y 18:00:00" to R.drawable.empty_battery_for_events_icon,
            "$name entered Safe zone 1|$y 09:45:00" to R.drawable.enter_safe_zone_for_events_icon,
            "$name left Safe zone 1|$y 09:10:00" to R.drawable.leave_safe_zone_for_event_icon), shown)
        // The list asked for again (as on a tracker change), then home closed before the answer: it comes to a closed screen.
        (frag(home, "events") as EventsFragment).updateList()
        // single rather than first: exactly one entry in Host.opened may be this home.
        Host.opened.single { it.get() === home }.close()
        Host.quiet()
    }

    @Test
    fun p1_petProfileKeepsGenderBirthDateAndBreedForTheTracker() {
        val (user, id) = Host.account()
        val home = open(user)
        tap(home, R.id.ibPetProfile)
        var v = frag(home, "petProfTag").requireView()
        v.findViewById<View>(R.id.buttonFemale).performClick()
        // Birth date is the 1st of this month two years back, so the age reads 2 years, 0 months
        // and today's day minus one days, e.g. 9 days on the 10th.
        v.findViewById<DatePicker>(R.id.datePickerAge).updateDate(today.year - 2, today.monthValue - 1, 1)
        val age = "Age: 2 years 0 months ${days(today.dayOfMonth - 1)}"
        assertEquals(age, v.findViewById<TextView>(R.id.tvAge).text.toString())
        v.findViewById<View>(R.id.rlBreed).performClick()
        val list = frag(home, "petProfTag").childFragmentManager.findFragmentByTag("breedListTag")!!.requireView()
            .findViewById<RecyclerView>(R.id.rvListBreed)
        // Host.texts gives the row's texts; the row whose only text is Boxer is clicked to choose
        // it.
        rows(list).first { Host.texts(it) == listOf("Boxer") }.performClick()
        // Choosing a breed removes the child breed-list fragment.
        Host.waitFor("the breed list to close") { frag(home, "petProfTag").childFragmentManager.findFragmentByTag("breedListTag") == null }
        assertEquals("Boxer", v.findViewById<TextView>(R.id.etBreed).text.toString())
        // Back closes the profile; reopening it must show the stored gender, breed and age.
        v.findViewById<View>(R.id.backButtonInPetProfile).performClick()
        Host.waitFor("the profile to close") { home.supportFragmentManager.findFragmentByTag("petProfTag") == null }
        tap(home, R.id.ibPetProfile)
        v = frag(home, "petProfTag").requireView()
        assertTrue(v.findViewById<View>(R.id.buttonFemale).isSelected && !v.findViewById<View>(R.id.buttonMale).isSelected)
        assertEquals("Boxer", v.findViewById<TextView>(R.id.etBreed).text.toString())
        assertEquals(age, v.findViewById<TextView>(R.id.tvAge).text.toString())
        // Both values are stored in preferences under their key plus the tracker id, e.g. "gender"
        // followed by the id.
        assertEquals("female|Boxer", listOf("gender", "breed").joinToString("|") { MyPreferences().getString(home, it + id, "") ?: "" })
    }

    @Test
    fun p2_petCommandsAreSentAndTheirNamesStored() {
        val (user, id) = Host.account()
        val home = open(user)
        tap(home, R.id.ibCommands)
        val v = frag(home, "commands_tag").requireView()
        // Toast count before the commands, so the four answers can be counted from here.
        val toasts = ShadowToast.shownToastCount()
        // The three command rows and etCommand4 each send one command when clicked.
        listOf(R.id.rlCommand1, R.id.rlCommand2, R.id.rlCommand3, R.id.etCommand4).forEach { v.findViewById<View>(it).performClick() }
        Host.waitFor("four commands") { Host.server.trackers[id]!!.commands.size == 4 }
        // The server must have received audio paths 1 to 4, in any order.
        assertEquals((1..4).map { "test/audio/$it" }.toSet(), Host.server.trackers[id]!!.commands.toSet())
        // All four answers arrive before the screen is closed.
        Host.waitFor("four toasts") { ShadowToast.shownToastCount() == toasts + 4 }
        assertEquals("Command sent", ShadowToast.getTextOfLatestToast())
        val name = v.findViewById<EditText>(R.id.etCommand2)
        name.setText("Bark")
        // IME_ACTION_DONE on the name field stores it under command2 and confirms with a toast.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Command name changed!", ShadowToast.getTextOfLatestToast())
        assertEquals("Bark", MyPreferences().getString(home, "command2", ""))
        // The stored names come back when the screen is opened again, and in a new home.
        fun names(h: HomeActivity) {
            tap(h, R.id.ibCommands)
            Host.waitFor("the names") { h.supportFragmentManager.findFragmentByTag("commands_tag")?.view?.findViewById<EditText>(R.id.etCommand2)?.text?.toString() == "Bark" }
            assertEquals("", frag(h, "commands_tag").requireView().findViewById<EditText>(R.id.etCommand1).text.toString())
        }
        tap(home, R.id.backButtonInPetCommands)
        Host.waitFor("the screen closed") { home.supportFragmentManager.findFragmentByTag("commands_tag") == null }
        names(home)
        // A command whose answer lands after the screen closed shows nothing.
        val shown = ShadowToast.shownToastCount()
        frag(home, "commands_tag").requireView().findViewById<View>(R.id.rlCommand1).performClick()
        tap(home, R.id.backButtonInPetCommands)
        home.supportFragmentManager.executePendingTransactions()
        settle()
        assertEquals(5 to shown, Host.server.trackers[id]!!.commands.size to ShadowToast.shownToastCount())
        // Each call pops one entry, so the loop just empties home's queue of activities started
        // for a result before a second home opens.
        while (shadowOf(home).nextStartedActivityForResult != null) Unit
        // A new home for the same user shows the stored name as well.
        names(open(user))
    }

    @Test
    fun p3_stepsChartForADayAndForAllDays() {
        val home = open()
        // Answers that land after the screen closed draw nothing: today's hours here, a month's days at the end.
        tap(home, R.id.ibStatisticsPet)
        tap(home, R.id.backButtonInStatisticsPet)
        home.supportFragmentManager.executePendingTransactions()
        // settle() waits out the hourly answer that lands on the closed screen.
        settle()
        tap(home, R.id.ibStatisticsPet)
        val v = frag(home, "statisticPet").requireView()
        val chart = v.findViewById<BarChart>(R.id.barChartStatisticsPet)
        // Bar heights of the first data set as ints, or null while the chart has no data.
        fun bars() = chart.data?.dataSets?.get(0)?.entries?.map { it.y.toInt() }
        fun colors() = chart.data!!.dataSets[0].colors
        fun color(id: Int) = home.getColor(id)
        // The first hourly bar reads 35 once today's data is drawn.
        Host.waitFor("today's hours") { bars()?.getOrNull(0) == 35 }
        // The day view has one bar per hour.
        assertEquals(24, bars()!!.size)
        // 35 falls in the colorLow band.
        assertEquals(color(R.color.colorLow), colors()[0])
        pick(v.findViewById(R.id.cvCalendarInStatisticsSteps), yesterday)
        Host.waitFor("yesterday's hours") { bars()?.get(9) == 420 }
        assertEquals(listOf(420, 2, 610), listOf(9, 10, 18).map { bars()!![it] })
        // 420 takes colorExtreme; the bars at index 10 and 0 take colorRest.
        assertEquals(listOf(color(R.color.colorExtreme), color(R.color.colorRest), color(R.color.colorRest)), listOf(9, 10, 0).map { colors()[it] })
        assertEquals("33%|66%", "${v.findViewById<TextView>(R.id.textRest).text}|${v.findViewById<TextView>(R.id.textExtreme).text}")
        v.findViewById<View>(R.id.buttonForMonthly).performClick()
        // The monthly view is expected to have 31 bars, indexed by dayOfMonth minus one.
        Host.waitFor("the month's days") { bars()?.size == 31 }
        // Daily totals mapped to their colour bands: 36 low, 451 medium, 1031 high.
        val band = mapOf(451 to R.color.colorMedium, 1031 to R.color.colorHigh, 36 to R.color.colorLow)
        // Only days in the current month are checked, so early in the month earlier days drop out;
        // e.g. on the 1st only today's 36 remains.
        val expected = mapOf(today.minusDays(2) to 451, yesterday to 1031, today to 36).filterKeys { it.monthValue == today.monthValue }
        expected.forEach { (d, moves) -> assertEquals(moves to color(band[moves]!!), bars()!![d.dayOfMonth - 1] to colors()[d.dayOfMonth - 1]) }
        // No other day of the month may have a non-zero bar.
        assertEquals(expected.size, bars()!!.count { it > 0 })
        // minusYear asks for another period and the screen closes at once, so settle() waits that
        // answer out on a closed screen.
        v.findViewById<View>(R.id.minusYear).performClick()
        tap(home, R.id.backButtonInStatisticsPet)
        home.supportFragmentManager.executePendingTransactions()
        settle()
    }

    @Test
    fun bakeStringForDateAndHourShowsTodayAsTimeOnly() {
        val r = RuntimeEnvironment.getApplication().resources
        // Today's timestamps show the time only, whatever the third argument.
        assertEquals("00:15:00", Utils.bakeStringForDateAndHour("$today 00:15:00", r, true))
        assertEquals("00:15:00", Utils.bakeStringForDateAndHour("$today 00:15:00", r, false))
        // With true, the day and short month come before the time.
        assertEquals("5 Mar 09:10:00", Utils.bakeStringForDateAndHour("2021-03-05 09:10:00", r, true))
        // With false, the time comes first, then a line break, then the day and month.
        assertEquals("09:10:00\n15 Dec", Utils.bakeStringForDateAndHour("2021-12-15 09:10:00", r, false))
        val lastYear = today.minusYears(1)
        // For last year only the leading day is checked.
        assertTrue(Utils.bakeStringForDateAndHour("$lastYear 10:00:00", r, true).startsWith("${lastYear.dayOfMonth} "))
    }

    @Test
    fun eventTypeGivesItsTextAndIcon() {
        val ctx = RuntimeEnvironment.getApplication()
        // The handler's tracker list is emptied before the events are built; the texts are then
        // expected to use the name Rex passed in.
        TrackerInformationHandler.trackers.clear()
        fun ev(type: String) = Event(type, "", "Rex", ctx).let { it.text to it.icon }
        assertEquals("Rex entered Safe zone 2" to R.drawable.enter_safe_zone_for_events_icon, ev("safe_zone_2_entry"))
        assertEquals("Rex left Safe zone 2" to R.drawable.leave_safe_zone_for_event_icon, ev("safe_zone_2_leave"))
        assertEquals("Low battery" to R.drawable.empty_battery_for_events_icon, ev("low_battery"))
        // An unknown type gives empty text and the info icon.
        assertEquals("" to R.drawable.info_icon, ev("unknown"))
    }

    @Test
    fun magnetKeepsPointsFarFromTheFirstByTypeLimit() {
        // Each time is "t" plus the latitude, so kept points can be read back by value; all share
        // longitude 23.0.
        fun p(lat: Double, type: String) = HistoryPoint("t$lat", LatLng(lat, 23.0), type)
        val points = arrayListOf(p(42.0, "GPS"), p(42.0004, "gps"), p(42.0006, "gps"), p(42.004, "GPRS"), p(42.006, "GPRS"),
            p(42.0015, "WIFI"), p(42.0025, "wifi"), p(42.01, "UD2"))
        var kept: List<String>? = null
        HistoryMapFragment().filterCloseLocations(points) { kept = it.map { p -> p.time } }
        // Kept: the first point; gps at about 67 m, with 44 m dropped; GPRS at about 667 m, with
        // 445 m dropped; wifi at about 278 m, with 167 m dropped. The UD2 point about 1.1 km away
        // is dropped.
        assertEquals(listOf("t42.0", "t42.0006", "t42.006", "t42.0025"), kept)
        // For an empty list the callback must not run, since running it would set kept to null.
        HistoryMapFragment().filterCloseLocations(arrayListOf()) { kept = null }
        assertTrue(kept != null)
    }

    @Test
    fun petAgeCountsYearsMonthsAndDaysWithSingulars() {
        val home = open()
        tap(home, R.id.ibPetProfile)
        val v = frag(home, "petProfTag").requireView()
        fun age(d: LocalDate): String {
            v.findViewById<DatePicker>(R.id.datePickerAge).updateDate(d.year, d.monthValue - 1, d.dayOfMonth)
            return v.findViewById<TextView>(R.id.tvAge).text.toString()
        }
        // Each birth date is the 1st of this month one year or one month back, so the day count is
        // today's day minus one; the singular "year" and "month" are checked.
        val first = today.withDayOfMonth(1)
        assertEquals("Age: 1 year 0 months ${days(today.dayOfMonth - 1)}", age(first.minusYears(1)))
        assertEquals("Age: 0 years 1 month ${days(today.dayOfMonth - 1)}", age(first.minusMonths(1)))
    }
}
