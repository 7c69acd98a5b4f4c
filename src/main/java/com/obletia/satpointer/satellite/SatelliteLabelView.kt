/*
 * Draws a satellite's name centred inside a translucent dark circle at the view's position,
 * rotated by the tilt field. Paints, the 20 dp radius and the text height are computed once from
 * the display density in init, so onDraw only rotates and draws.
 */
package com.obletia.satpointer.satellite

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.View

class SatelliteLabelView(ctx: Context) : View(ctx)
{
    internal lateinit var canvas: Canvas
    var name: String? = null
    var azimuth = 0f
    var longitude = 0f
    var inclination = -1f
    var visible: Boolean = false
    internal var mCircleRadius: Int = 0
    internal var fdensity: Float = 0f
    internal var mCirclePaint: Paint
    internal var mTextPaint: Paint
    internal var mTextSize = 0f
    internal var textHeight = 0f
    internal var tilt = 0f

    init {
        mTextSize = 15 * ctx.resources.displayMetrics.density
        mCirclePaint = Paint()
        mTextPaint = Paint()
        mTextPaint.color = Color.WHITE
        mTextPaint.textSize = mTextSize
        // ARGB colour with partial alpha, so the circle is translucent black; setting flags to 0
        // clears paint flags such as anti-aliasing.
        mCirclePaint.color = 0x73000000
        mCirclePaint.flags = 0
        mCircleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, ctx.resources.displayMetrics).toInt()
        fdensity = ctx.resources.displayMetrics.density
        val fontMetrics = mTextPaint.fontMetrics
        // Full line height from ascent to descent, used below to move the baseline toward the
        // circle's centre.
        textHeight = fontMetrics.descent - fontMetrics.ascent
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        this.canvas = canvas

        this.canvas.rotate(tilt, x, y)

        this.canvas.drawCircle(x, y, mCircleRadius.toFloat(), mCirclePaint)
        // Subtracting half the measured width centres the text on x, and adding a quarter of the
        // line height lowers the baseline so the text sits near the circle's middle. name must be
        // non-null by this point.
        this.canvas.drawText(name!!, x - mTextPaint.measureText(name) / 2, y + textHeight / 4, mTextPaint)
    }
}
