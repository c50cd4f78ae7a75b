// Stand-in for MPAndroidChart's ValueFormatter
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase

abstract class ValueFormatter {
    /**
     * Abstract in this stub, whereas MPAndroidChart gives it a default that formats the value.
     */
    abstract fun getAxisLabel(value: Float, axis: AxisBase?): String?
}
