// Stand-in for xtooltip's Tooltip, Tooltip.Builder and ClosePolicy: the text in a PopupWindow beside the anchor for the set time
package it.sephiroth.android.library.xtooltip

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

enum class ClosePolicy { TOUCH_NONE }

class Tooltip private constructor(private val builder: Builder) {
    val text = builder.text
    val popupWindow = PopupWindow(
        TextView(builder.context, null, 0, builder.styleId ?: 0).apply {
            text = builder.text
            builder.maxWidth?.let { maxWidth = it }
        },
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { isTouchable = false }

    enum class Gravity { LEFT, RIGHT, TOP }

    enum class Animation { DEFAULT }

    /** Shows the text beside the anchor (on gravity's side) in parent's window, and hides it after the show duration. */
    fun show(parent: View, gravity: Gravity, fitToScreen: Boolean) {
        val anchor = builder.anchor ?: parent
        val content = popupWindow.contentView
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val w = content.measuredWidth
        val h = content.measuredHeight
        val at = IntArray(2).also { anchor.getLocationInWindow(it) }
        val x = at[0] + builder.xoff + when (gravity) {
            Gravity.LEFT -> -w
            Gravity.RIGHT -> anchor.width
            Gravity.TOP -> (anchor.width - w) / 2
        }
        val y = at[1] + builder.yoff + if (gravity == Gravity.TOP) -h else (anchor.height - h) / 2
        popupWindow.showAtLocation(parent, android.view.Gravity.NO_GRAVITY, x, y)
        parent.postDelayed({ popupWindow.dismiss() }, builder.showDuration)
    }

    class Builder(internal val context: Context) {
        internal var anchor: View? = null
        internal var xoff = 0
        internal var yoff = 0
        internal var showDuration = 0L
        internal var styleId: Int? = null
        internal var maxWidth: Int? = null
        internal var text: CharSequence = ""

        /**
         * follow is ignored in this stub, so the popup stays where it was placed, whereas xtooltip
         * can make it track the anchor.
         */
        fun anchor(view: View, xoff: Int = 0, yoff: Int = 0, follow: Boolean = false) = apply {
            anchor = view
            this.xoff = xoff
            this.yoff = yoff
        }

        fun showDuration(millis: Long) = apply { showDuration = millis }
        fun styleId(styleId: Int?) = apply { this.styleId = styleId }
        /**
         * Arrow, close policy and floating animation are taken and ignored in this stub, whereas
         * xtooltip draws the arrow and applies the policy and animation.
         */
        fun arrow(arrow: Boolean) = this
        fun closePolicy(policy: ClosePolicy) = this
        fun floatingAnimation(animation: Animation?) = this
        fun maxWidth(pixels: Int) = apply { maxWidth = pixels }
        fun text(text: CharSequence) = apply { this.text = text }
        fun create() = Tooltip(this)
    }
}
