/*
 * Draws one satellite as a red dot at the view's x and y, with a translucent rounded label beside
 * it that is rotated about the dot. The secondary constructor builds the label text from mode and
 * longitude, reads SessionState to get the rotation direction and base angle, and creates the
 * paints. setOrientation stores tilt and device pointing, and onDraw uses them on the next draw.
 * onDraw keeps the canvas in a field so drawLabel can rotate, place and, when the device points at
 * the satellite, enlarge and outline the label; onDraw then restores the canvas.
 */
package com.obletia.satpointer.satellite

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import com.obletia.satpointer.utils.SessionState

/**
 * Only the secondary constructor sets name and the paints, so an instance made with the primary
 * constructor alone fails on its first draw.
 */
open class SatelliteMarkerView(context: Context) : View(context) {

    internal lateinit var mCirclePaint: Paint
    /**
     * Label rotation in degrees before tilt is added; set once in the constructor.
     */
    internal var base = 0f
    /**
     * left, top, right and bottom hold the left-hand label box in pixels and are written only when
     * an odd-indexed marker is drawn.
     */
    internal var left = 0f
    internal var top = 0f
    internal var bottom = 0f
    private var right = 0f
    private var mode = 0
    /**
     * Dot radius in pixels, converted from 4dp in the constructor.
     */
    private var radius = 0
    private var density = 0f
    private var index = 0
    var azimuth = 0f
    /**
     * deviceAzimuth and deviceInclination change only through setOrientation and are compared with
     * azimuth and inclination to decide the highlight.
     */
    private var deviceAzimuth = 0f
    var inclination = 0f
    private var deviceInclination = 0f
    private var tilt = 0f
    var visible: Boolean = false
    var reverse: Boolean = false
    private lateinit var name: String
    var longitude: Float = 0f
    /**
     * Set at the start of each onDraw so drawLabel draws on the same canvas.
     */
    private lateinit var canvas: Canvas
    private lateinit var mRectPaint: Paint
    private lateinit var mStrokePaint: Paint
    private lateinit var rect: RectF
    private lateinit var mTextPaint: TextPaint
    private lateinit var bounds: Rect

    constructor(
        ctx: Context,
        index: Int,
        azimuth: Float,
        inclination: Float,
        longitude: Float,
        name: String,
        mode: Int
    ) : this(ctx) {
        this.index = index
        this.azimuth = azimuth
        this.inclination = inclination
        this.longitude = longitude
        this.mode = mode

        this.name = name
        when (mode) {
            // For example, longitude -19.2 gives "19.2° W" and 13 gives "13.0° E"; zero counts as
            // east.
            1 -> this.name = if (longitude < 0) "${-1 * longitude}° W" else "${longitude}° E"

            // Mode 2 appends the same direction text to the given name after " - "; any other mode
            // leaves name as passed.
            2 -> this.name = if (longitude < 0) "${this.name} - ${-1 * longitude}° W" else "${this.name} - ${longitude}° E"
        }

        // SessionState.instance and its bestSatelliteIndex, hemisphereSign and
        // bestSatelliteElevation must be set before construction, or the !! calls throw.
        val bestSatelliteIndex = SessionState.instance?.bestSatelliteIndex!!

        // Markers whose index is at or past bestSatelliteIndex get reverse set, which flips the
        // sign of base when the label is rotated.
        if (index >= bestSatelliteIndex) {
            reverse = true
        }

        val hemisphereSign = SessionState.instance?.hemisphereSign!!
        // Math.toDegrees(PI / 2) is 90, so base = hemisphereSign * 90 * inclination /
        // bestSatelliteElevation; e.g. hemisphereSign 1, inclination 30 and
        // bestSatelliteElevation 60 give 45.
        this.base = (hemisphereSign.toDouble() * Math.toDegrees(Math.PI / 2) * inclination.toDouble() / (SessionState.instance?.bestSatelliteElevation!!).toDouble()).toFloat()

        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, resources.displayMetrics).toInt()
        density = context.resources.displayMetrics.density
        bounds = Rect()
        initPaints()
    }

    override fun onDraw(canvas: Canvas) {
        this.canvas = canvas
        mTextPaint.getTextBounds(name, 0, name.length, bounds)

        // x and y are the View's own position properties, and the label below is placed relative
        // to the same point.
        canvas.drawCircle(x, y, radius.toFloat(), mCirclePaint)

        drawLabel()
        // Undoes the label's save, rotation and moves.
        canvas.restore()
    }

    private fun drawLabel() {
        rect = RectF()
        // The matching restore is in onDraw, so drawLabel must run exactly once per onDraw call.
        canvas.save()

        if (reverse) {
            // negatedTilt returns -tilt, so the angle is tilt - base here and base + tilt below;
            // base 45 and tilt 10 give -35 for a reversed marker and 55 otherwise, turning about
            // the dot.
            canvas.rotate(-base - negatedTilt(), x, y)
        } else {
            canvas.rotate(base - negatedTilt(), x, y)
        }

        // Labels of even indices sit to the right of the marker, odd ones to the left
        if (index % 2 == 0) {
            // The box runs from 12dp to textWidth + 18dp right of the dot and is 15dp tall; text
            // starts at 15dp, leaving 3dp padding on each side. The text width is truncated to
            // whole pixels.
            rect.set(
                x + 12 * density,
                y - 7 * density,
                x + (mTextPaint.measureText(name).toInt() + 18 * density),
                y + 8 * density
            )

            // Highlight when the device points within one unit of both azimuth and inclination,
            // bounds included.
            if (isBetween(
                    azimuth - 1f,
                    deviceAzimuth,
                    azimuth + 1f
                ) && isBetween(inclination - 1f, deviceInclination, inclination + 1f)
            ) {
                // Scaling about the dot before drawing enlarges the outline, box and text by a
                // quarter while the pivot stays on the dot.
                canvas.scale(1.25f, 1.25f, x, y)
                // The white outline is drawn first, so the translucent fill covers its inner half.
                canvas.drawRoundRect(rect, 7f, 7f, mStrokePaint)
            }

            canvas.drawRoundRect(rect, 7f, 7f, mRectPaint)
            canvas.drawText(name, x + 15 * density, y + 5 * density, mTextPaint)
            canvas.translate(x + 15 * density, y - 7 * density)
        } else {
            // This mirrors the even case: the box ends 12dp left of the dot and starts textWidth +
            // 18dp left of it.
            left = x - mTextPaint.measureText(name).toInt() - 18 * density
            top = y - 7 * density
            right = x + -12 * density
            bottom = y + 8 * density

            rect.set(left, top, right, bottom)

            if (isBetween(
                    azimuth - 1f,
                    deviceAzimuth,
                    azimuth + 1f
                ) && isBetween(inclination - 1f, deviceInclination, inclination + 1f)
            ) {
                canvas.scale(1.25f, 1.25f, x, y)
                canvas.drawRoundRect(rect, 7f, 7f, mStrokePaint)
            }

            canvas.drawRoundRect(rect, 7f, 7f, mRectPaint)
            canvas.drawText(
                name,
                x - mTextPaint.measureText(name).toInt() - 15 * density,
                y + 5 * density,
                mTextPaint
            )
            canvas.translate(x - mTextPaint.measureText(name) - 15 * density, y - 7 * density)
        }
    }

    /**
     * Called once from the constructor; every draw reuses these paints.
     */
    private fun initPaints() {
        mCirclePaint = Paint()
        mCirclePaint.color = Color.RED
        // Clearing every flag leaves the dot without anti-aliasing.
        mCirclePaint.flags = 0

        mRectPaint = Paint()
        // Black at alpha 115 of 255, so whatever lies behind the label box shows through.
        mRectPaint.color = Color.argb(115, 0, 0, 0)
        mRectPaint.strokeWidth = 10f
        mRectPaint.isAntiAlias = true

        mTextPaint = TextPaint()
        mTextPaint.isAntiAlias = true
        // 12dp in pixels, based on display density only, so the user's font scale has no effect.
        mTextPaint.textSize = 12 * resources.displayMetrics.density
        mTextPaint.color = Color.WHITE
        mTextPaint.style = Paint.Style.FILL
        mTextPaint.isAntiAlias = true

        mStrokePaint = Paint()
        mStrokePaint.style = Paint.Style.STROKE
        mStrokePaint.color = Color.WHITE
        mStrokePaint.strokeWidth = 5f
    }

    /**
     * Only stores the values; nothing here invalidates the view, so the caller must request a
     * redraw for them to show.
     */
    fun setOrientation(tilt: Float, deviceAzimuth: Float, deviceInclination: Float) {
        this.tilt = tilt
        this.deviceAzimuth = deviceAzimuth
        this.deviceInclination = deviceInclination
    }

    private fun negatedTilt() = -tilt

    companion object RangeChecker {
        /**
         * Both ends are inclusive, so 44 and 46 both match an azimuth of 45; it returns false when
         * lower exceeds upper.
         */
        fun isBetween(lower: Float, value: Float, upper: Float) = value in lower..upper
    }
}
