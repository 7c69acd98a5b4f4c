/*
 * Draws a satellite bitmap above the view's position, using the paint inherited from
 * SatelliteMarkerView.
 */
package com.obletia.satpointer.satellite

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

import com.obletia.satpointer.utils.GeoUtils

/**
 * Construction fails if ctx is null, because of the non-null assertions.
 */
class SatelliteIconView(ctx: Context?) : SatelliteMarkerView(ctx!!) {
    internal lateinit var canvas: Canvas
    var name: String? = null
    private var padding: Int = 0
    var bmp: Bitmap? = null

    init {
        padding = (12 * ctx!!.resources.displayMetrics.density + 0.5f).toInt()
        mCirclePaint = Paint()
    }

    override fun onDraw(canvas: Canvas) {
        this.canvas = canvas

        // Centres the bitmap on x. bmp must be set before the first draw, or the assertion throws.
        val left = x - bmp!!.width / 2
        val top = y - bmp!!.height / 2
        // Raises the bitmap by half of 98 dp, converted to pixels, above the centred position.
        this.canvas.drawBitmap(bmp!!, left, top - GeoUtils.dpToPx(context, 98f) / 2, mCirclePaint)

        this.canvas.save()
        this.canvas.rotate(tiltAngle.toFloat(), x, y)
        this.canvas.restore()
    }

    companion object {
        /**
         * Shared by all instances through the companion object.
         */
        private var tiltAngle = -60
    }
}
