package com.weldalia.mykispot.activities

import android.util.DisplayMetrics
import java.util.Timer
import java.util.TimerTask

/**
 * Runs the home-screen intro. Each step is a separate task that shares this instance's activity,
 * style and metrics, and runs on the timer this task runs on, which home cancels when it closes.
 */
class MakeIntroGreatAgainTask(val activity: HomeActivity, val style: Int, val metrics: DisplayMetrics, private val timer: Timer) : TimerTask() {
    override fun run() {

        // Step 1 runs at once. Every delay below counts from this run, not from the previous step.
        activity.runOnUiThread(ShowQuickSettingsTooltip(this))
        timer.schedule(ExpandBottomSheetTask(this), 3200)
        timer.schedule(CollapseBottomSheetTask(this), 5_000)
        timer.schedule(ShowRealTimeTrackingTooltipTask(this), 5_200)
        timer.schedule(ShowMainMapTooltipTask(this), 8_400)
        timer.schedule(ShowHistoryMapTooltipTask(this), 11_600)
        timer.schedule(ShowEventsHistoryTooltipTask(this), 14_800)
        timer.schedule(ShowSettingsTooltipTask(this), 18_000)
        timer.schedule(SupportTooltipTask(this), 21_200)
        timer.schedule(ResetTutorialModeTask(this), 24_000)
    }
}
