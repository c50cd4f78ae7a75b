// Stand-in for MPAndroidChart's BarChart: a plain view that keeps its data and draws the bars as rectangles
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.utils.ViewPortHandler

class BarChart(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var data: BarData? = null
        set(value) {
            field = value
            invalidate()
        }
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val legend = Legend()
    val description = Description()
    val viewPortHandler = ViewPortHandler()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, resources.displayMetrics)
    }

    fun clear() {
        data = null
    }

    fun setTouchEnabled(enabled: Boolean) {}
    fun setScaleEnabled(enabled: Boolean) {}
    fun setDrawGridBackground(enabled: Boolean) {}
    fun animateY(durationMillis: Int) {}

    /**
     * Only the first data set is drawn, as bars scaled to its largest y (at least 1) with labels
     * from the x-axis formatter; MPAndroidChart draws every data set and, unless disabled, axes,
     * legend and description.
     */
    override fun onDraw(canvas: Canvas) {
        val set = data?.dataSets?.firstOrNull() ?: return
        val bars = set.entries
        if (bars.isEmpty()) return
        val top = maxOf(bars.maxOf { it.y }, 1f)
        val w = width.toFloat() / bars.size
        val h = height - paint.textSize * 1.5f
        bars.forEachIndexed { i, bar ->
            paint.color = if (set.colors.isEmpty()) Color.GRAY else set.colors[i % set.colors.size]
            canvas.drawRect(i * w + w / 10, h - h * bar.y / top, (i + 1) * w - w / 10, h, paint)
            paint.color = Color.DKGRAY
            xAxis.valueFormatter?.getAxisLabel(bar.x, xAxis)?.let { canvas.drawText(it, i * w + w / 2, height - 2f, paint) }
        }
    }
}
