// Stand-in for MPAndroidChart's ViewPortHandler (the chart is not zoomable, so the limits are not used)
package com.github.mikephil.charting.utils

class ViewPortHandler {
    fun setMaximumScaleX(scale: Float) {}
    fun setMaximumScaleY(scale: Float) {}
}
