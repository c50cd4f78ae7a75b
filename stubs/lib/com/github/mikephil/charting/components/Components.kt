// Stand-in for MPAndroidChart's chart components (ComponentBase, AxisBase, XAxis, YAxis, Legend, Description)
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
}

open class AxisBase : ComponentBase() {
    var valueFormatter: ValueFormatter? = null

    /**
     * These settings are ignored in this stub, whereas MPAndroidChart's axes apply them when
     * drawing.
     */
    fun setDrawGridLines(enabled: Boolean) {}
    fun setDrawAxisLine(enabled: Boolean) {}
    fun setLabelCount(count: Int) {}
}

class XAxis : AxisBase() {
    enum class XAxisPosition { BOTTOM }

    var position = XAxisPosition.BOTTOM
}

class YAxis : AxisBase()

class Legend : ComponentBase()

class Description : ComponentBase()
