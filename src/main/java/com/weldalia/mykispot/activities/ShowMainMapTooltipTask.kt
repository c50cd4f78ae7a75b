/*
 * Timer job that shows the main-map tooltip on the UI thread, anchored to the positionOfBttmNav1
 * view with no offset.
 */
package com.weldalia.mykispot.activities

import android.view.View
import com.weldalia.mykispot.R
import it.sephiroth.android.library.xtooltip.ClosePolicy
import it.sephiroth.android.library.xtooltip.Tooltip
import java.util.TimerTask

internal class ShowMainMapTooltipTask(private val task:MakeIntroGreatAgainTask) : TimerTask(){
    override fun run() {
        task.activity.runOnUiThread{
            // Unlike the other tab tooltips, it is shown inside that same anchor view to its
            // right, not over the navigation bar. Touches never close it, so it ends after 3000
            // ms.
            Tooltip.Builder(task.activity)
                .anchor(task.activity.findViewById<View>(R.id.positionOfBttmNav1), 0, 0, false)
                .showDuration(3000)
                .styleId(task.style)
                .arrow(true)
                .closePolicy(ClosePolicy.TOUCH_NONE)
                .floatingAnimation(Tooltip.Animation.DEFAULT)
                .text(task.activity.resources.getString(R.string.tooltip_mainmap))
                .create().show(task.activity.findViewById(R.id.positionOfBttmNav1), Tooltip.Gravity.RIGHT, false)
        }
    }
}
