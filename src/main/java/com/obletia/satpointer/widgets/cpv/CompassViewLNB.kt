package com.obletia.satpointer.widgets.cpv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import kotlin.math.cos
import kotlin.math.sin

//
// Compass view Class
//
class CompassViewLNB(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    // Canvas
    internal lateinit var mCanvas: Canvas

    // Paints
    private val textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val pointerPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trianglePath = Path()

    /**
     * Still null, so the text starts with the default typeface, and onDraw puts it back for the
     * scale after the bold target value of the frame before.
     */
    private var typeface : Typeface? = null

    // Angles
    private var rotation = 0f // in radiants
    private var target = 0f

    // Position and dimension
    private var centerX = 0f
    private var centerY = 0f
    private var ringRadius = 0f
    private var labelRadius = 0f
    private var radius = 0f
    private var triangleOuterRadius = 0f
    private var tickOuterX = 0f
    internal var mSmallTickHeight = 0f
    internal var mCursorTickHeight = 0f
    internal var mStrongTickHeight = 0f
    internal var mStrongTickWidth = 0f
    internal var mSmallTickWidth = 0f
    internal var mTriangleBase = 0f
    internal var mTriangleSummitPosition = 0f
    internal var fdensity = 0f

    private var topLabel = "―"
    private var bottomLabel = "―"

    init {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)

        // Let's prepare the Paint for the text
        textPaint.setTypeface(typeface)
        textPaint.textAlign=Paint.Align.CENTER
        textPaint.color=Color.WHITE

        fillPaint.style = Paint.Style.FILL

        pointerPaint.color = Color.RED
        pointerPaint.style = Paint.Style.FILL
        pointerPaint.isAntiAlias = true
        pointerPaint.strokeCap = Paint.Cap.ROUND

        // Let's prepare some convenient dimension values
        fdensity = getContext().resources.displayMetrics.density
        mSmallTickHeight = 17f * fdensity
        mStrongTickHeight = 18f * fdensity
        mCursorTickHeight = 28f * fdensity
        mStrongTickWidth = 2.2f * fdensity
        mSmallTickWidth = 0.6f * fdensity
        mTriangleBase = 12f * fdensity
    }

    // Draw the labels
    private fun drawInnerLabel(canvas: Canvas, textAngle: Int, text: String) {
        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)
        var angle = rotation + Math.toRadians(textAngle.toDouble()).toFloat()
        val x = centerX + cos(angle) * labelRadius
        val y = centerY + sin(angle) * labelRadius - (bounds.top + bounds.bottom) / 2
        canvas.drawText(text, x, y, textPaint)
    }

    // Draw the target tick
    private fun drawTargetLine(canvas: Canvas, targetAngle: Int) {
        fillPaint.strokeWidth = mStrongTickWidth

        canvas.rotate(targetAngle.toFloat(), centerX, centerY)
        fillPaint.color = Color.GREEN
        canvas.drawLine(
                centerX,
                centerY - radius,
                centerX,
                centerY - radius - mStrongTickHeight,
                fillPaint
        )
    }

    private fun drawHighlightedLabel(canvas: Canvas, text: String, textAngle: Int) {
        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)
        val angle = rotation + Math.toRadians(textAngle.toDouble()).toFloat()
        // Restored to white afterwards so later text on the shared paint is not green.
        textPaint.setColor(Color.GREEN)
        val x = centerX + cos(angle) * labelRadius
        val y = centerY + sin(angle) * labelRadius - (bounds.top + bounds.bottom) / 2
        canvas.drawText(text, x, y, textPaint)
        textPaint.setColor(Color.WHITE)
    }

    private fun drawCursor(canvas: Canvas) {
        val rectF = RectF(
                centerX - mStrongTickWidth / 2,
                centerY - (radius + mCursorTickHeight),
                centerX + mStrongTickWidth / 2,
                centerY - radius
        )
        fillPaint.color = Color.GREEN
        canvas.drawRect(rectF, fillPaint)
    }

    /**
     * Drawn before any save or rotation, so it stays upright and fixed, radius/3 above the centre.
     */
    private fun drawBottomLabel(canvas:Canvas) {
        canvas.drawText(bottomLabel, centerX, centerY - (radius / 3.0f), textPaint)
    }

    /**
     * Saves and rotates without restoring. drawTargetLine stacks its rotation on top, and onDraw's
     * restore undoes both.
     */
    private fun drawTriangle(canvas: Canvas) {
        triangleOuterRadius = radius + (21f * fdensity)
        mTriangleSummitPosition = radius + (radius / 5)

        // Now draw the path
        trianglePath.reset()
        trianglePath.moveTo(
                centerX - mTriangleBase / 2,
                centerY - triangleOuterRadius
        )
        trianglePath.lineTo(
                centerX + mTriangleBase / 2,
                centerY - triangleOuterRadius
        )
        trianglePath.lineTo(
                centerX,
                centerY - mTriangleSummitPosition
        )
        trianglePath.close()
        // do the rotation
        canvas.save()
        var rot = Math.toDegrees(rotation.toDouble()).toFloat()
        canvas.rotate(rot, centerX, centerY)
        canvas.drawPath(trianglePath, pointerPaint)
    }
    // First set the new values for the target, the rotation and the labels
    // than invalidate (this calls our onDraw() method).
    fun update(azimuth: Float, target: Float, topLabel: String, bottomLabel: String) {
        this.target = target
        this.rotation = -Math.toRadians(azimuth.toDouble()).toFloat()
        this.topLabel = topLabel
        this.bottomLabel = bottomLabel
        invalidate()  // Refresh the view
    }

    // Draw the scale
    override fun onDraw(canvas: Canvas) {
        this.mCanvas = canvas
        // Get the dimensions of the canvas
        val viewWidth = getMeasuredWidth().toFloat()
        val viewHeight = getMeasuredHeight().toFloat()

        // Radius of the circle
        radius = viewWidth / 2 - viewWidth / 2 / 9

        // center on the scales
        centerX = viewWidth / 2.0f
        // Radius is four ninths of the width: 900 px gives 450 - 50 = 400.
        centerY = viewHeight / 2.0f

        // display on top the values of the LNB
        drawBottomLabel(canvas)

        // draw the triangle with the LNB angle
        drawTriangle(canvas)

        // Initial of the ticks
        tickOuterX = centerX - radius

        // Rotates clockwise from the top by target degrees. For example, target 30 puts the tick
        // 30° right of the top, the same spot toCompassAngle(30) = 300 gives the label.
        this.drawTargetLine(canvas, target.toInt())

        // Now I have to restore the canvas
        canvas.restore()
        // A fresh save so the tick rotation can be dropped by the restore after the loop.
        canvas.save()

        // Here we rotate the scale by the inverse of the azimuth orientation
        var rot = Math.toDegrees(rotation.toDouble()).toFloat()
        canvas.rotate(rot, centerX, centerY)

        // Let's draw the ticks now
        val tickBreakPoint = 30

        fillPaint.color = Color.WHITE

        for (i in 0..360) {
            if (i % tickBreakPoint == 0) {
                fillPaint.strokeWidth = mStrongTickWidth
                canvas.drawLine(
                        tickOuterX, centerY,
                        tickOuterX - mStrongTickHeight, centerY, fillPaint
                )
            } else {
                fillPaint.strokeWidth = mSmallTickWidth
                canvas.drawLine(
                        tickOuterX, centerY,
                        tickOuterX - mSmallTickHeight, centerY, fillPaint
                )
            }
            canvas.rotate(1f, centerX, centerY)
        }
        // Now I have to restore the canvas
        canvas.restore()

        // Let's draw the cursor
        drawCursor(canvas)

        // draw the INNER labels

        textPaint.textSize = 20f * fdensity
        textPaint.typeface = typeface

        // labelRadius is shared. It is 5/6 of the radius for the scale here and is reassigned to
        // 1.25 × radius before the highlighted value.
        labelRadius = radius - (radius / 6)
        // Degrees values
        drawInnerLabel(canvas, 30, "120")
        drawInnerLabel(canvas, 60, "150")
        drawInnerLabel(canvas, 90, "180")
        // The left half reads as negatives: textAngle + 90 wrapped into -180..180, so 120 shows
        // -150.
        drawInnerLabel(canvas, 120, "-150")
        drawInnerLabel(canvas, 150, "-120")
        drawInnerLabel(canvas, 180, "-90")
        drawInnerLabel(canvas, 210, "-60")
        drawInnerLabel(canvas, 240, "-30")
        drawInnerLabel(canvas, 270, "0")
        drawInnerLabel(canvas, 300, "30")
        drawInnerLabel(canvas, 330, "60")
        drawInnerLabel(canvas, 360, "90")

        // Highlight targets value
        textPaint.textSize = 20f * fdensity
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

        ringRadius = radius - radius / 6

        labelRadius = radius + (radius/4)

        // Target
        var t: String = "%.1f".format(target)
        // The position truncates the target toward zero, e.g. 30.7 is placed at 30, while the text
        // keeps one decimal.
        drawHighlightedLabel(canvas, t, toCompassAngle(target.toInt()))
    }

    /**
     * For inputs from -270 up this equals (angle + 270) mod 360, e.g. 15 gives 285 and -30 gives
     * 240. Inputs of 90 give 360, the same direction as 0.
     */
    internal fun toCompassAngle(angle: Int): Int {
        // Convert the LNB degree to the compass degree
        var result = angle
        if (result <= 90) {
            // example, 15° => 360 - |15-90| = 360-75 = 285°
            result = 360 - Math.abs(result - 90)
        } else {
            // example: 120° => |(120-90) % 360| = |  30  % 360| = 30°
            result = Math.abs((result - 90) % 360)
        }

        return result
    }
}
