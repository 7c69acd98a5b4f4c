/*
 * Draws a red horizon line through the view's own position, turned by the tilt field.
 */
package com.obletia.satpointer.satellite

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

import com.obletia.satpointer.utils.GeoUtils

class HorizonLineView(ctx: Context) : View(ctx)
{
    internal lateinit var canvas: Canvas
    internal var hPaint: Paint
    internal var diagonal: Double = 0.0
    internal var tilt: Float = 0f

    init {
        hPaint = Paint()
        hPaint.color = Color.RED
        hPaint.strokeWidth = 5f
        // Screen diagonal, taken from the GeoUtils sizes once at construction, so the line is long
        // enough to span the screen at any rotation.
        this.diagonal = Math.sqrt((GeoUtils.screenWidth * GeoUtils.screenWidth + GeoUtils.screenHeight * GeoUtils.screenHeight).toDouble())
    }

    override fun onDraw(canvas: Canvas) {
        this.canvas = canvas
        // Rotates about the view's x and y; setting tilt does not trigger a redraw by itself.
        this.canvas.rotate(tilt, x, y)

        this.canvas.drawLine((-diagonal).toFloat(), y, diagonal.toFloat(), y, hPaint)
    }

}
