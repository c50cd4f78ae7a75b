package com.weldalia.mykispot.activities

import android.util.DisplayMetrics
import java.util.Timer
import java.util.TimerTask

/**
 * Runs the home-screen intro. Each step is a separate task that shares this instance's activity,
 * style and metrics.
 */
class MakeIntroGreatAgainTask(val activity: HomeActivity, val style: Int, val metrics: DisplayMetrics) : TimerTask() {
    override fun run() {

        // Step 1 runs at once. Every delay below counts from this run, not from the previous step.
        activity.runOnUiThread(ShowQuickSettingsTooltip(this))
        Timer().schedule(ExpandBottomSheetTask(this), 3200)
        Timer().schedule(CollapseBottomSheetTask(this), 5_000)
        Timer().schedule(ShowRealTimeTrackingTooltipTask(this), 5_200)
        Timer().schedule(ShowMainMapTooltipTask(this), 8_400)
        Timer().schedule(ShowHistoryMapTooltipTask(this), 11_600)
        Timer().schedule(ShowEventsHistoryTooltipTask(this), 14_800)
        Timer().schedule(ShowSettingsTooltipTask(this), 18_000)
        Timer().schedule(SupportTooltipTask(this), 21_200)
        Timer().schedule(ResetTutorialModeTask(this), 24_000)
    }
}
