/*
 * Builds and shows a tooltip that points at the support button inside the home settings bar, using
 * the style held by the intro task. Everything runs inside runOnUiThread because the timer invokes
 * run on its own thread, and Android views may only be touched on the main thread. The tooltip
 * text comes from a string resource.
 */
package com.weldalia.mykispot.activities

import android.view.View
import android.widget.ImageButton
import com.weldalia.mykispot.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.sephiroth.android.library.xtooltip.ClosePolicy
import it.sephiroth.android.library.xtooltip.Tooltip
import java.util.TimerTask

/**
 * Shows the support tooltip as one step of the intro sequence; it is scheduled by
 * MakeIntroGreatAgainTask on a Timer thread.
 */
class SupportTooltipTask(private val introTask: MakeIntroGreatAgainTask) : TimerTask() {
    override fun run() {
        introTask.activity.runOnUiThread {
            var tooltipBuilder: Tooltip.Builder = Tooltip.Builder(introTask.activity)

            val anchorView: ImageButton =
                introTask.activity.findViewById<View>(R.id.SettingsBarInHome)
                    .findViewById(R.id.ibSupportInSettings)

            // With ClosePolicy.TOUCH_NONE, touches do not dismiss the tooltip, so the 3000 ms show
            // duration is what removes it and the intro can move on without user input.
            tooltipBuilder = tooltipBuilder.anchor(anchorView)
                .showDuration(3000)
                .styleId(introTask.style)
                .arrow(true)
                .closePolicy(ClosePolicy.TOUCH_NONE)
                .floatingAnimation(Tooltip.Animation.DEFAULT)

            tooltipBuilder = tooltipBuilder.text(
                introTask.activity.resources
                    .getString(R.string.tooltip_support)
            )

            val tooltip: Tooltip = tooltipBuilder.create()

            // The bottom navigation view is the parent the tooltip is attached to, while the
            // anchor set above decides where it points.
            val bottomNavigation: BottomNavigationView =
                introTask.activity.findViewById(R.id.bttm_nav)

            // Gravity LEFT places the tooltip to the left of the anchor, and true asks the library
            // to keep it inside the screen bounds.
            tooltip.show(
                bottomNavigation,
                Tooltip.Gravity.LEFT,
                true
            )
        }
    }
}
