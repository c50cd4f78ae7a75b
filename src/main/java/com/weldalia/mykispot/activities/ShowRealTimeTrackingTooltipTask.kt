/*
 * Timer job that shows the real-time-tracking tooltip on the UI thread, pointing at the button
 * inside the main map fragment's view and placed left within the bottom navigation bar.
 */
package com.weldalia.mykispot.activities

import android.widget.ImageButton
import com.weldalia.mykispot.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.sephiroth.android.library.xtooltip.ClosePolicy
import it.sephiroth.android.library.xtooltip.Tooltip
import java.util.TimerTask

internal class ShowRealTimeTrackingTooltipTask(private val task: MakeIntroGreatAgainTask) : TimerTask(){
    override fun run() {
        task.activity.runOnUiThread {
            // view!! throws if the fragment has no view yet. maxWidth is half the screen width, so
            // a screen 1080 px wide gives 540 px. Touches never close the tooltip, so it ends
            // after 3000 ms.
            Tooltip.Builder(task.activity)
                .anchor(task.activity.mainMapFragment.view!!.findViewById<ImageButton>(R.id.ibRealTimeTrackingButton))
                .showDuration(3000)
                .styleId(task.style)
                .arrow(true)
                .closePolicy(ClosePolicy.TOUCH_NONE)
                .maxWidth(task.metrics.widthPixels / 2)
                .floatingAnimation(Tooltip.Animation.DEFAULT)
                .text(task.activity.resources.getString(R.string.tooltip_RTT))
                .create().show(task.activity.findViewById<BottomNavigationView>(R.id.bttm_nav),
                    Tooltip.Gravity.LEFT, true)

        }
    }
}
