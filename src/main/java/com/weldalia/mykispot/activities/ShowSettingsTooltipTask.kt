/*
 * Timer job that shows the settings tooltip on the UI thread, pointing at the positionOfBttmNav4
 * view and placed to the left within the bottom navigation bar.
 */
package com.weldalia.mykispot.activities

import android.view.View
import com.weldalia.mykispot.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.sephiroth.android.library.xtooltip.ClosePolicy
import it.sephiroth.android.library.xtooltip.Tooltip
import java.util.TimerTask

internal class ShowSettingsTooltipTask(private val task: MakeIntroGreatAgainTask) : TimerTask(){
    override fun run() {
        task.activity.runOnUiThread {
            // TOUCH_NONE means touches never dismiss it, so it disappears only after its 3000 ms
            // duration. Its look comes from the task's style field.
            Tooltip.Builder(task.activity)
                .anchor(task.activity.findViewById<View>(R.id.positionOfBttmNav4))
                .showDuration(3000)
                .styleId(task.style)
                .arrow(true)
                .closePolicy(ClosePolicy.TOUCH_NONE)
                .floatingAnimation(Tooltip.Animation.DEFAULT)
                .text(task.activity.resources.getString(R.string.tooltip_settings))
                .create().show(
                    task.activity.findViewById<BottomNavigationView>(R.id.bttm_nav),
                    Tooltip.Gravity.LEFT, false
                )
        }
    }
}
