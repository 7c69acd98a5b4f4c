package com.obletia.satpointer.widgets.cpv

import android.annotation.SuppressLint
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
import com.obletia.satpointer.utils.SessionState
import kotlin.math.cos
import kotlin.math.sin

//
// Compass view Class
//
class CompassView @SuppressLint("WrongConstant") constructor(
    context: Context,
    attributeSet: AttributeSet
) : View(context, attributeSet) {

    // Canvas
    internal lateinit var mCanvas: Canvas

    // Paints
    private val textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val pointerPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trianglePath = Path()

    // Angles
    private var rotation = 0f // in radiants
    private var target = 0f
    // Position and dimension
    private var centerX = 0f
    private var centerY = 0f
    private var innerLabelRadius = 0f
    private var outerLabelRadius = 0f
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
    internal var viewWidth = 0f
    internal var viewHeight = 0f
    internal var fdensity = 0f
    private var displayDegrees = 0

    init {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)

        // Let's prepare the Paint for the text
        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.color = Color.WHITE

        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL

        pointerPaint.color = Color.RED
        pointerPaint.style = Paint.Style.FILL
        pointerPaint.isAntiAlias = true
        pointerPaint.strokeCap = Paint.Cap.ROUND

        // Let's prepare some convenient dimension values
        fdensity = getContext().resources.displayMetrics.density
        // Sizes are in dp scaled to pixels, e.g. density 2 makes 17 dp a 34 px tick.
        mSmallTickHeight = 17f * fdensity
        mStrongTickHeight = 18f * fdensity
        mCursorTickHeight = 28f * fdensity
        mStrongTickWidth = 2.2f * fdensity
        mSmallTickWidth = 0.6f * fdensity
        mTriangleBase = 12f * fdensity
    }

    // Draw the INNER LABELS
    private fun drawInnerLabel(canvas: Canvas, textAngle: Int, text: String) {
        val bounds = Rect()
        textPaint.getTextBounds(text, 0, 1, bounds)
        val angle = rotation + Math.toRadians(textAngle.toDouble())
        val x = centerX + cos(angle).toFloat() * innerLabelRadius
        // Subtracting the midpoint of the bounds centres the glyph vertically on the point. Only
        // the first character is measured, which covers the single-letter labels.
        val y = centerY + sin(angle).toFloat() * innerLabelRadius - (bounds.top + bounds.bottom).toFloat() / 2
        canvas.drawText(text, x, y, textPaint)
    }

    // Draw the OUTER LABELS
    private fun drawOuterLabel(canvas: Canvas, textAngle: Int, text: String) {
        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)
        val angle = rotation + Math.toRadians(textAngle.toDouble()).toFloat()
        val x = centerX + cos(angle) * outerLabelRadius
        val y = centerY + sin(angle) * outerLabelRadius - (bounds.top + bounds.bottom) / 2
        canvas.drawText(text, x, y, textPaint)
    }

    // Draw the target tick
    private fun drawTargetLine(canvas: Canvas, targetAngle: Int, triangleAngle: Int, text: String) {
        fillPaint.strokeWidth = mStrongTickWidth
        // The rotation is not undone here; it stacks on the caller's rotation until onDraw's
        // restore.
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

    // Draw the CURSOR
    private fun drawCursor(canvas: Canvas) {
        // Drawn with fillPaint's last colour, which is green after drawTargetLine. The next frame
        // resets it to white before the ticks.
        canvas.drawRect(RectF(
                centerX - mStrongTickWidth / 2,
                centerY - (radius + mCursorTickHeight),
                centerX + mStrongTickWidth / 2,
                centerY - radius
                ), fillPaint
        )
    }

    /**
     * rotation holds the negated azimuth in radians, so the dial turns against the heading.
     * Azimuth 90 gives -π/2, which onDraw converts back to -90°.
     */
    fun update(azimuth: Float, target: Float, displayDegrees: Int, topLabel: String) {
        this.target = target
        rotation = -Math.toRadians(azimuth.toDouble()).toFloat()
        this.displayDegrees = displayDegrees
        invalidate()  // Refresh the view
    }

    // Draw the compass
    override fun onDraw(canvas: Canvas) {
        this.mCanvas = canvas
        // Get the dimensions of the canvas
        viewWidth = getMeasuredWidth().toFloat()
        viewHeight = getMeasuredHeight().toFloat()

        // Radius of the compass
        radius = viewWidth / 2 - viewWidth / 2 / 3

        // Compass Center
        centerX = viewWidth / 2.0f
        // The radius comes from the width only, e.g. 600 px wide gives 300 - 100 = 200. The height
        // only places the centre.
        centerY = viewHeight / 2.0f

        // Needs radius and centre set first. It also leaves one extra save, which the restore
        // after the target line pops, undoing the tick and target rotations before the cursor.
        drawTriangle(canvas)

        // Initial of the ticks
        tickOuterX = centerX - radius

        // Here we rotate the compass by the inverse of the azimuth orientation
        var rot = Math.toDegrees(rotation.toDouble()).toFloat()

        // the azimuth
        canvas.rotate(rot, centerX, centerY)

        // Let's draw the ticks now
        val tickBreakPoint = 30

        fillPaint.color = Color.WHITE

        // 360 ticks, one a degree, every 30th strong. The canvas ends turned a full turn past rot,
        // so the target line below is measured from the same place as the ticks.
        for (i in 0 until 360) {
            if (i % tickBreakPoint == 0) {
                fillPaint.strokeWidth = mStrongTickWidth
                // Ticks point left from the circle's edge outward. The 1° rotation after each one
                // spreads them round.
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

        // Draw the target
        var targetAngle = target.toInt()
        // Throws if SessionState.instance or its offset is null. The offset is truncated to an
        // Int.
        var lnbAngle = SessionState.instance?.offset!!.toInt()

        // convert the angle from LNB to same direction on the compass
        var lnbCompassAngle = toCompassAngle(lnbAngle)
        drawTargetLine(canvas, targetAngle, lnbCompassAngle, SessionState.instance?.offset!!.toInt().toString())

        // Now I have to restore the canvas
        canvas.restore()

        // Let's draw the cursor
        drawCursor(canvas)

        // Draw the outer labels, in the regular face the cardinal letters below leave bold
        textPaint.textSize = 20f * fdensity
        textPaint.typeface = Typeface.DEFAULT
        // This sits two thirds of the way from the circle to the view edge, e.g. centre 300 and
        // radius 200 give 266.7.
        outerLabelRadius = radius + (centerX - radius) / 1.5f

        // Degrees values
        drawOuterLabel(canvas, 30, "120")
        // Canvas angle 0 points right and angles grow clockwise, so the shown value is textAngle +
        // 90 wrapped to 0..359. For example, 30 shows 120 and 270 at the top shows 0.
        drawOuterLabel(canvas, 60, "150")
        drawOuterLabel(canvas, 90, "180")
        drawOuterLabel(canvas, 120, "210")
        drawOuterLabel(canvas, 150, "240")
        drawOuterLabel(canvas, 180, "270")
        drawOuterLabel(canvas, 210, "300")
        drawOuterLabel(canvas, 240, "330")
        drawOuterLabel(canvas, 270, "0")
        drawOuterLabel(canvas, 300, "30")
        drawOuterLabel(canvas, 330, "60")
        drawOuterLabel(canvas, 360, "90")

        // Cardinal values
        textPaint.textSize = 30f * fdensity
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

        innerLabelRadius = radius - radius / 6

        // With y growing downward, 270 is the top, so N sits there and E sits at 0 on the right.
        drawInnerLabel(canvas, 0, "E");
        drawInnerLabel(canvas, 90, "S");
        drawInnerLabel(canvas, 180, "W");
        drawInnerLabel(canvas, 270, "N");

        // draw the degrees
        canvas.drawText(displayDegrees.toString() + "°", centerX, centerY + (radius + ((radius / 3) * 2.5f)),
                textPaint);
        // The format uses the default locale, so the decimal separator may be a comma. With radius
        // 200 these two lines sit about 367 and 433 px below the centre, so the view needs that
        // much room.
        var t: String = "%.1f".format(target)
        canvas.drawText("Target : " + t, centerX, centerY + (radius+ ((radius / 3) * 3.5f)), textPaint)

    }

    /**
     * Base at radius + 21 dp, tip at 1.25 × radius. At radius 200 and density 2 the base is at 242
     * and the tip at 250, so the direction of the point depends on density.
     */
    private fun drawTriangle(canvas: Canvas) {
        // compute the new height of the triangle
        triangleOuterRadius = radius + (21 * fdensity)
        mTriangleSummitPosition = (radius + radius / 4)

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
        canvas.restore()
        // This save is left open on purpose; it is popped by the restore in onDraw.
        canvas.save()
    }

    /**
     * Matches the label table: for inputs from -270 up this equals (angle + 270) mod 360. 0 maps
     * to 270, the top, where "0" is drawn. 90 yields 360 rather than 0, which is the same
     * direction.
     */
    private fun toCompassAngle(angle: Int): Int {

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
