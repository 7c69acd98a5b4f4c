/*
 * Draws a horizontal degree strip along the bottom of the view. It has one tick per degree over a
 * full turn around the value given to setAzimuth, labels every 10 degrees, a green marker for the
 * session satellite's azimuth and a red marker at the horizontal center for the current value.
 * setAzimuth stores the value and invalidates. onDraw recomputes the center and calls drawScale,
 * which draws the ticks and labels while finding the satellite's x, then draws the green and red
 * markers over them.
 */
package com.obletia.satpointer.widgets.rlv

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import com.obletia.satpointer.utils.GeoUtils
import com.obletia.satpointer.utils.SessionState

@Suppress("NAME_SHADOWING")
class ProArHRLV @SuppressLint("WrongConstant") constructor(context: Context, attributeSet: AttributeSet) :
    View(context, attributeSet) {
    /**
     * X pixel of the satellite marker, rewritten by drawScale each frame and read by
     * drawIndicator.
     */
    private var labelOffset = 0f
    /**
     * One degree is 10 dp once multiplied by density, so at density 2 neighbouring ticks are 20 px
     * apart.
     */
    private var tickSpacing = 10.0f
    /**
     * In pixels; drawIndicator uses edgeMargin / 2, which is 7 after integer division.
     */
    private var edgeMargin = 15
    private var density = 0f
    private val linePaint: Paint = Paint()
    private val markerPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var labelOffsetX = 0f
    private var labelOffsetY = 0f
    private var tickWidth = 0f
    private var shortLength = 0f
    private var longLength = 0f
    private var centerX = 0f
    private var centerY = 0f
    private var azimuth = 0f


    init {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        display.getMetrics(DisplayMetrics())
        density = resources.displayMetrics.density

        linePaint.strokeWidth = (density * 2.2).toFloat()
        linePaint.color = Color.WHITE
        linePaint.textSize = 20 * density

        markerPaint.color = Color.RED
        markerPaint.style = Paint.Style.FILL
        markerPaint.isAntiAlias = true
        markerPaint.strokeCap = Paint.Cap.ROUND

        labelOffsetX = 18 * density
        labelOffsetY = 25 * density

        tickWidth = 1 * density
        shortLength = 11 * density
        longLength = 17 * density

    }

    private var canvas: Canvas? = null
    fun setAzimuth(azimuth: Float) {
        this.azimuth = azimuth
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        this.canvas = canvas

        val width = measuredWidth.toFloat()
        val height = measuredHeight.toFloat()
        centerX = width / 2
        centerY = (height - GeoUtils.dpToPx(context, 98f)) / 2
        markerPaint.strokeWidth = density * 3.9f

        drawScale(canvas, width.toInt(), height.toInt(), centerX.toInt())
    }

    private fun drawScale(canvas: Canvas, w: Int, h: Int, centerX: Int) {
        val roundAzimuth = Math.round(azimuth)
        // Throws a NullPointerException when there is no session instance or it has no satellite.
        val realAzimuth = SessionState.instance?.satellite?.azimuth!!
        val roundSatelliteAzimuth = Math.round(realAzimuth)
        // Fractional parts, e.g. azimuth 10.3 gives roundAzimuth 10 and aziDegRest 0.3, so every
        // tick shifts 0.3 degree left and the exact azimuth lands on centerX.
        val aziDegRest = azimuth - roundAzimuth
        val satDegRest = realAzimuth - roundSatelliteAzimuth

        // 361 ticks from 180 degrees left to 180 right; i is the offset from the center and ii the
        // absolute degree, and both step together so ii always equals roundAzimuth + i.
        val min = roundAzimuth - 180
        val max = roundAzimuth + 180

        var i = -180
        var ii = min

        while (ii <= max) {

            val longLine = ii % 10 == 0
            var tick = shortLength
            var text = 0

            if (longLine) {
                tick = longLength
                // Labels are folded into 0..360: -20 shows 340 and 370 shows 10, while 360 itself
                // stays 360.
                val rText = (if (ii < 0) ii + 360 else ii)
                text = if (rText > 360) rText - 360 else rText
            }

            // Angles are matched modulo 360, so 0 and 360, or 10 and 370, are one direction. The
            // ticks span a full turn, so one always matches.
            val translatedCurrentAngle = Math.floorMod(ii, 360)

            if (translatedCurrentAngle == Math.floorMod(roundSatelliteAzimuth, 360)) {
                // Worked: azimuth 10.3, satellite 200.6 (rest -0.4), density 2. ii runs -170..190,
                // so ii = -159 matches 201 at i = -169, and the marker sits at (-169 - 0.4 - 0.3)
                // * 20 + centerX = centerX - 3394 px, far past the left edge. When both ends of
                // the range match, the later tick wins.
                labelOffset = (i + satDegRest - aziDegRest) * tickSpacing * density + centerX
            }

            drawTick(canvas, i, aziDegRest, centerX, w, h, tick, longLine, text)

            i++
            ii++
        }

        // Drawn once the matching tick has placed it for this frame.
        drawIndicator(w, h, longLength, canvas)
        drawCenterMarker(canvas, w, h)
    }

    private fun drawTick(
        canvas: Canvas,
        index: Int,
        degreeDiff: Float,
        centerX: Int,
        w: Int,
        h: Int,
        tick: Float,
        longTick: Boolean,
        current: Int
    ) {
        // Same placement rule as the satellite offset but without the satellite's rest; each tick
        // grows up from the bottom edge and is 2 * tickWidth wide.
        val x = (index - degreeDiff) * tickSpacing * density + centerX

        canvas.drawRect(x - tickWidth,
            h.toFloat() - tick,
            x + tickWidth,
            h.toFloat(),
            linePaint)

        drawLabel(canvas, h, longTick, current, x)
    }

    private fun drawLabel(canvas: Canvas, h: Int, longTick: Boolean, current: Int, x: Float) {
        linePaint.color = Color.WHITE
        if (longTick) {
            // The label starts labelOffsetX left of its tick, with its baseline labelOffsetY above
            // the bottom.
            canvas.drawText(current.toString(), x - labelOffsetX, h.toFloat() - labelOffsetY, linePaint)
        }
    }

    // The satellite marker sticks to the nearest edge while it is off-screen
    private fun drawIndicator(w: Int, h: Int, tick: Float, canvas: Canvas) {
        linePaint.color = Color.GREEN
        // With edgeMargin 15 the thresholds are w - 7 and -7. Past either one, the marker is a
        // vertical line longLength tall, 4 px inside the nearer edge.
        if (labelOffset > w - edgeMargin / 2) {
            canvas.drawLine((w - 4).toFloat(),
                h.toFloat(),
                (w - 4).toFloat(),
                h.toFloat() - longLength,
                linePaint)
        } else if (labelOffset < -(edgeMargin / 2)) {
            canvas.drawLine(4f,
                h.toFloat(),
                4f,
                h.toFloat() - longLength,
                linePaint)
        } else {
            canvas.drawLine(labelOffset, h.toFloat() - longLength,
                labelOffset, h.toFloat(), linePaint)
        }
    }

    private fun drawCenterMarker(canvas: Canvas, w: Int, h: Int) {
        // Marks the centered azimuth; drawn last so it lies over the ticks and the green marker
        // where they coincide.
        linePaint.color = Color.RED
        canvas.drawLine(
            (w / 2).toFloat(),
            h.toFloat(),
            (w / 2).toFloat(),
            h.toFloat() - longLength,
            linePaint
        )
    }
}
