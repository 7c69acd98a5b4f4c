/*
 * Draws the vertical counterpart of the azimuth strip against the right edge. drawScale lays out
 * 361 ticks around the rounded inclination and records the satellite elevation's y in labelOffset.
 * It then draws the green satellite line and a red line at mid-height for the current value.
 * setInclination only stores the value and invalidates, so all placement is redone in onDraw from
 * the measured size and from the session satellite read each frame.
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
import com.obletia.satpointer.utils.SessionState

/**
 * Vertical scale with one tick per degree, 10 dp apart, where larger angles sit further down. The
 * setInclination value is centered vertically, and a green line marks the session satellite's
 * elevation.
 */
@Suppress("NAME_SHADOWING")
class ProArVRLV @SuppressLint("WrongConstant") constructor(context: Context, attributeSet: AttributeSet) :
    View(context, attributeSet) {

    /**
     * Y pixel of the satellite line for the current frame, set in drawScale and read by
     * drawIndicator.
     */
    private var labelOffset = 0f
    private var tickSpacing = 10.0f
    private val linePaint: Paint = Paint()
    private var density = 0f
    private val markerPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var shortLength = 0f
    private var tickWidth = 0f
    private var longLength = 0f
    private var labelOffsetX = 0f
    private var labelOffsetY = 0f
    private var centerY = 0f
    private var inclination = 0f

    init {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        display.getMetrics(DisplayMetrics())

        density = resources.displayMetrics.density

        // A raw 5 px, not scaled by density; it sets the width of the green and red lines, while
        // ticks are filled rectangles 2 * tickWidth tall.
        linePaint.strokeWidth = 5.0f
        linePaint.color = Color.WHITE
        linePaint.textSize = 20 * density

        density = resources.displayMetrics.density

        markerPaint.color = Color.RED
        markerPaint.style = Paint.Style.FILL
        markerPaint.isAntiAlias = true
        markerPaint.strokeCap = Paint.Cap.ROUND

        labelOffsetX = 45 * density
        labelOffsetY = 6 * density

        shortLength = 9 * density
        tickWidth = 1 * density
        longLength = 15 * density
    }

    private var canvas: Canvas? = null

    fun setInclination(inclination: Float) {
        this.inclination = inclination
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        this.canvas = canvas

        val width = measuredWidth.toFloat()
        val height = measuredHeight.toFloat()
        centerY = height / 2
        markerPaint.strokeWidth = 3.9f

        drawScale(canvas, width.toInt(), height.toInt(), centerY.toInt())


    }

    private fun drawScale(canvas: Canvas, w: Int, h: Int, centerY: Int) {
        val roundInclinationValue = Math.round(inclination)
        // This compares against the satellite's elevation. A missing session or satellite throws
        // a NullPointerException here.
        val realInclination = SessionState.instance?.satellite?.elevation!!
        val roundedActualInclination = Math.round(realInclination)
        // Rests keep the exact value at centerY: inclination 30.4 gives 30 and 0.4, so every tick
        // moves 0.4 degree up.
        val inclinationRest = inclination - roundInclinationValue
        val satellRest = realInclination - roundedActualInclination

        val min = roundInclinationValue - 180
        val max = roundInclinationValue + 180

        // i is the offset from the center tick and ii the absolute degree; ii always equals
        // roundInclinationValue + i.
        var i = -180
        var ii = min

        while (ii <= max) {

            var currentDegrees = 0
            var tick = shortLength

            // Kotlin's % keeps the sign, so -30 % 10 is 0 and negative multiples of ten get long
            // ticks and labels too.
            val printLine = ii % 10 == 0

            if (printLine) {
                tick = longLength
                currentDegrees = ii
            }

            // Elevations do not wrap, so a tick matches the rounded elevation itself, 0 and below
            // included. The ticks span ±180°, so one always matches.
            if (ii == roundedActualInclination) {
                // Worked: inclination 30.4, elevation 45.2 (rest 0.2), density 2. The match is ii
                // = 45 at i = 15, giving (15 + 0.2 - 0.4) * 20 + centerY = centerY + 296 px, below
                // the center since larger angles go down.
                labelOffset = (i + satellRest - inclinationRest) * tickSpacing * density + centerY
            }

            drawTick(canvas, i, inclinationRest, centerY, w, h, tick, printLine, currentDegrees)

            i++
            ii++
        }
        // Drawn once the matching tick has placed it for this frame.
        drawIndicator(w, h, longLength, canvas)
        drawCenterMarker(canvas, w, h)
    }

    private fun drawCenterMarker(canvas: Canvas, w: Int, h: Int) {
        // Marks the current inclination at mid-height, the same row as centerY from onDraw.
        linePaint.color = Color.RED
        canvas.drawLine(w.toFloat() - longLength,
            (h / 2).toFloat(),
            w.toFloat(),
            (h / 2).toFloat(), linePaint)
    }

    private fun drawTick(
        canvas: Canvas,
        index: Int,
        degreeDiff: Float,
        centerY: Int,
        w: Int,
        h: Int,
        tick: Float,
        longTick: Boolean,
        currentDegrees: Int
    ) {
        // Ticks start at the right edge and reach tick pixels left, so long ticks stick out
        // further than short ones.
        val y = (index - degreeDiff) * tickSpacing * density + centerY

        canvas.drawRect(
            w.toFloat() - tick,
            y - tickWidth,
            w.toFloat(),
            y + tickWidth,
            linePaint
        )

        drawLabel(canvas, w, longTick, currentDegrees, y)
    }

    // The satellite marker sticks to the bottom edge while it is below the view
    private fun drawIndicator(w: Int, h: Int, tick: Float, canvas: Canvas) {
        linePaint.color = Color.GREEN
        // The clamp starts half a long tick above the bottom, and past it the line is drawn along
        // y = h. Only the bottom is clamped: a labelOffset below zero is used as it is.
        if (labelOffset > h - longLength / 2) {
            canvas.drawLine(w.toFloat() - longLength,
                h.toFloat(),
                w.toFloat(),
                h.toFloat(),
                linePaint)
        } else {
            canvas.drawLine(w.toFloat() - longLength,
                labelOffset,
                w.toFloat(),
                labelOffset,
                linePaint)
        }
    }

    private fun drawLabel(canvas: Canvas, w: Int, longTick: Boolean, currentDegrees: Int, y: Float) {
        linePaint.color = Color.WHITE

        if (longTick) {
            // Labels from 180 up lose 180, so 190 shows 10 and 350 shows 170; negative values such
            // as -30 are shown unchanged.
            var t = currentDegrees
            if (t >= 180) {
                t -= 180
            }
            canvas.drawText(t.toString(),
                w.toFloat() - labelOffsetX,
                y + labelOffsetY,
                linePaint)
        }
    }
}
