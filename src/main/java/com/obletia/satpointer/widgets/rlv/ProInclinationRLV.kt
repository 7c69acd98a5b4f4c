/*
 * Draws an inclination gauge with two white vertical rails a quarter of the half-width either side
 * of center. Ticks sit on both rails with labels to their right, a green line between the rails
 * marks the session satellite's elevation, and a red triangle points at the center row beside the
 * current inclination printed at the left. onDraw draws the triangle and text, then drawScale,
 * then the rails, so the rails take the stroke width and colour that drawTick leaves on linePaint.
 * setInclination stores the value and invalidates; the satellite elevation is read from
 * SessionState each frame.
 */
package com.obletia.satpointer.widgets.rlv

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import com.obletia.satpointer.utils.GeoUtils
import com.obletia.satpointer.utils.SessionState

class ProInclinationRLV @SuppressLint("WrongConstant") constructor(context: Context, attributeSet: AttributeSet) :
    View(context, attributeSet) {

    /**
     * Y pixel of the satellite line. drawScale sets it before its loop because every drawTick call
     * draws the line at this value.
     */
    private var labelOffset = 0f
    private var tickSpacing = 10.0f
    private var density = 0f
    private val linePaint: Paint = Paint()
    private val markerPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var shortLength = 0f
    private var tickWidth = 0f
    private var longLength = 0f
    private var centerX = 0f
    private var centerY = 0f
    private var inclination = 0f

    private val textPaint = Paint()

    private var canvas: Canvas? = null

    init {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        display.getMetrics(DisplayMetrics())

        density = resources.displayMetrics.density
        linePaint.strokeWidth = 5.0f
        linePaint.color = Color.WHITE
        // Size of the scale labels; textPaint at 25 dp is only for the inclination readout.
        linePaint.textSize = 15*density
        textPaint.color = Color.WHITE

        textPaint.textSize = 25*density

        markerPaint.color = Color.RED
        markerPaint.style = Paint.Style.FILL
        markerPaint.isAntiAlias = true
        markerPaint.strokeCap = Paint.Cap.ROUND
        shortLength = 4.5f * density
        tickWidth = 1 * density
        longLength = 7.5f * density
    }

    fun setInclination(inclination: Float) {
        this.inclination = inclination
        invalidate()
    }


    internal var mSatelliteElevation = 0f
    private var flagTipX = 0

    override fun onDraw(canvas: Canvas) {
        this.canvas = canvas
        val width = measuredWidth.toFloat()
        val height = measuredHeight.toFloat()
        centerX = width / 2
        // The scale is centered in the height minus a 100 dp band at the bottom, and drawTick also
        // keeps the satellite line out of that band.
        centerY = (height - GeoUtils.dpToPx(context, 100f))/2

        markerPaint.strokeWidth = 3.9f
        // Example: width 1080 and density 2 give centerX 540, the left rail at 405 and the tip 20
        // px left of it at x 385.
        flagTipX = (centerX - centerX / 4 - 10*density).toInt()

        val point1 = Point((flagTipX - 15 * density).toInt(), (centerY - 10*density).toInt())
        val point2 = Point((flagTipX - 15 * density).toInt(), (centerY + 10*density).toInt())
        val point3 = Point(
            (centerX - centerX / 4 - 10*density).toInt(),
            centerY.toInt()
        )

        // The triangle is 15 dp wide and 20 dp tall, with its tip at (flagTipX, centerY)
        // pointing right at the center row.
        val triangularFlag = Path()
        triangularFlag.fillType = Path.FillType.EVEN_ODD
        triangularFlag.moveTo((flagTipX - 15 * density), centerY.toInt() - 10*density)
        triangularFlag.lineTo(point2.x.toFloat(), point2.y.toFloat())
        triangularFlag.lineTo(point3.x.toFloat(), point3.y.toFloat())
        triangularFlag.lineTo(point1.x.toFloat(), point1.y.toFloat())
        triangularFlag.close()
        canvas.drawPath(triangularFlag, markerPaint)
        // The readout is drawn at x 16 dp with its baseline 8 dp below the scale center, beside
        // the triangle.
        val angleText = GeoUtils.formatDecimal(inclination) + "\u00b0"
        canvas.drawText(angleText, 16 * density, (centerY + 8 * density).toInt().toFloat(), textPaint)
        drawScale(canvas, width.toInt(), height.toInt(), centerY)

        // Drawn after drawScale, so they use the white colour and the 2 * tickWidth stroke width
        // drawTick leaves on linePaint, not the 5 px set in init.
        canvas.drawLine(centerX + centerX / 4, 0f, centerX + centerX / 4, height, linePaint)
        canvas.drawLine(centerX - centerX / 4, 0f, centerX - centerX / 4, height, linePaint)
    }

    protected fun drawScale(canvas: Canvas, w: Int, h: Int, centerY: Float) {
        val roundInclinationValue = Math.round(inclination)
        // Throws a NullPointerException when there is no session or no satellite.
        val realInclination = SessionState.instance?.satellite?.elevation!!
        val roundedActualInclination = Math.round(realInclination)
        // Worked: inclination 30.4 and elevation 45.2 at density 2 give rests 0.4 and 0.2, so
        // labelOffset is (45 - 30 + 0.2 - 0.4) * 20 + centerY = centerY + 296 px.
        val inclinationRest = inclination - roundInclinationValue
        val satellRest = realInclination - roundedActualInclination

        // 361 ticks. ii is the absolute degree and i its offset from the center, with ii always
        // equal to roundInclinationValue + i, which is why the precomputed offset equals the one a
        // matching tick gives.
        val min = roundInclinationValue - 180
        val max = roundInclinationValue + 180

        var i = -180
        var ii = min

        // The satellite line's place in this frame, before any tick draws it: the tick of the
        // rounded elevation, 0 and below included, shifted by the rests.
        labelOffset = (roundedActualInclination - roundInclinationValue + satellRest - inclinationRest) * tickSpacing * density + centerY

        while (ii <= max) {

            var currentDegrees = 0
            var size = shortLength

            // Kotlin's % keeps the sign, so negative multiples of ten such as -40 also get long
            // ticks and labels.
            val printLine = ii % 10 == 0

            if (printLine) {
                size = longLength
                currentDegrees = ii
            }

            // 0 degrees is matched as 360
            val translatedCurrentAngle = if (ii <= 0) ii + 360 else ii

            // A matching tick gives the same offset again.
            if (translatedCurrentAngle == roundedActualInclination) {
                labelOffset =
                    (i + satellRest - inclinationRest) * tickSpacing * density + centerY
            }

            drawTick(
                canvas,
                i,
                inclinationRest,
                centerY,
                h,
                size,
                printLine,
                currentDegrees
            )
            i++
            ii++
        }
    }

    private fun drawTick(
        canvas: Canvas,
        index: Int,
        inclinationRest: Float,
        centerY: Float,
        h: Int,
        size: Float,
        printLine: Boolean,
        currentDegrees: Int
    ) {
        // Each tick is a pair of filled bars 2 * tickWidth tall, one on each rail, placed by the
        // same y rule as labelOffset but without the satellite's rest.
        val y = (index - inclinationRest) * tickSpacing * density + centerY
        // size already holds pixels: at density 2 a short tick is 9 px and a long one 15 px, each
        // running from its rail toward the center.
        canvas.drawRect(
            centerX - centerX / 4,
            y - tickWidth,
            centerX - centerX / 4 + size,
            y + tickWidth,
            linePaint
        )
        canvas.drawRect(
            centerX + centerX / 4 - size,
            y - tickWidth,
            centerX + centerX / 4,
            y + tickWidth,
            linePaint
        )

        // Stays on linePaint after this call, so every later line this frame is 2 * tickWidth
        // wide, the rails included.
        linePaint.strokeWidth = tickWidth * 2

        linePaint.color = Color.GREEN

        // The satellite line sticks to the bottom of the scale while it is below it
        if (labelOffset > h - GeoUtils.dpToPx(context, 100f)) {
            canvas.drawLine(
                (centerX - centerX / 4),
                h - GeoUtils.dpToPx(context, 100f) - tickWidth * 2,
                centerX + centerX / 4,
                h - (GeoUtils.dpToPx(context, 100f)) - tickWidth * 2,
                linePaint
            )
        } else {
            canvas.drawLine(
                (centerX - centerX / 4),
                labelOffset,
                centerX + centerX / 4,
                labelOffset,
                linePaint
            )
        }

        // Back to white, so the next tick's bars and the rails drawn after drawScale are white.
        linePaint.color = Color.WHITE
        if (printLine) {
            var t = currentDegrees
            // Labels from 180 up lose 180, so 190 shows 10; negative values are shown as they are.
            if (t >= 180) {
                t -= 180
            }
            // The label x is 10 dp right of the right rail; the 15 added to the baseline is raw
            // pixels, not scaled by density.
            canvas.drawText(
                t.toString(),
                (centerX + centerX / 4 + 25 * density - 15 * density),
                y + 15,
                linePaint
            )
        }
    }
}
