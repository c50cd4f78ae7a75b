package com.weldalia.mykispot.activities

import android.util.DisplayMetrics
import java.util.Timer
import java.util.TimerTask

/**
 * Runs the home-screen intro. Each step is a separate task that shares this instance's activity,
 * style and metrics.
 */
class IntroScheduleTask(val activity: HomeActivity, val style: Int, val metrics: DisplayMetrics) : TimerTask() {
    override fun run() {

        // Step 1 runs at once. Every delay below counts from this run, not from the previous step.
        activity.runOnUiThread(IntroStep1(this))
        Timer().schedule(IntroStep2(this), 3200)
        Timer().schedule(IntroStep3(this), 5_000)
        Timer().schedule(IntroStep4(this), 5_200)
        Timer().schedule(IntroStep5(this), 8_400)
        Timer().schedule(IntroStep6(this), 11_600)
        Timer().schedule(IntroStep7(this), 14_800)
        Timer().schedule(IntroStep8(this), 18_000)
        Timer().schedule(SupportTooltipTask(this), 21_200)
        Timer().schedule(IntroStep10(this), 24_000)
    }
}
