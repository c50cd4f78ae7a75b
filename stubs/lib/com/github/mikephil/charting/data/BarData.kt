// Stand-in for MPAndroidChart's BarEntry, BarDataSet and BarData
package com.github.mikephil.charting.data

class BarEntry(val x: Float, val y: Float)

class BarDataSet(val entries: List<BarEntry>, val label: String) {
    val colors = ArrayList<Int>()

    fun setColors(colors: List<Int>) {
        this.colors.clear()
        this.colors.addAll(colors)
    }
}

class BarData(vararg dataSets: BarDataSet) {
    val dataSets = dataSets.toList()

    /**
     * Ignored in this stub, unlike MPAndroidChart, which uses it to show or hide the value labels.
     */
    fun setDrawValues(enabled: Boolean) {}
}
