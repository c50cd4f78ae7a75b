/*
 * Shows the quick-settings tooltip above the standardBottomSheety frame, anchored to that same
 * frame with no offset.
 */
package com.weldalia.mykispot.activities

import android.widget.FrameLayout
import com.weldalia.mykispot.R
import it.sephiroth.android.library.xtooltip.ClosePolicy
import it.sephiroth.android.library.xtooltip.Tooltip

internal class ShowQuickSettingsTooltip(private val task: MakeIntroGreatAgainTask) :Runnable{
    override fun run() {
        // This is a plain Runnable that does not post itself to the UI thread, so whoever runs it
        // must already be on the UI thread. Touches never close the tooltip, so it ends after 3000
        // ms.
        Tooltip.Builder(task.activity)
            .anchor(task.activity.findViewById<FrameLayout>(R.id.standardBottomSheety), 0, 0, false)
            .showDuration(3000)
            .styleId(task.style)
            .arrow(true)
            .closePolicy(ClosePolicy.TOUCH_NONE)
            .floatingAnimation(Tooltip.Animation.DEFAULT)
            .text(task.activity.resources.getString(R.string.tooltip_quick_settings))
            .create().show(task.activity.findViewById<FrameLayout>(R.id.standardBottomSheety), Tooltip.Gravity.TOP, false)

    }

}
