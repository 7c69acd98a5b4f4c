/*
 * Shows the device camera's live preview on a surface and derives a projection matrix matching
 * that preview. configureHolder registers a callback: surface creation opens the camera, a size
 * change starts the preview and builds the matrix, and destruction releases the camera. The camera
 * handle lives in the companion object, so all instances share it.
 */
package com.obletia.satpointer.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Camera
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.IOException

class CameraPreview : SurfaceView {

    private var holder: SurfaceHolder

    var projectionMatrix = FloatArray(16)
        internal set
    /**
     * Surface size in pixels as reported by surfaceChanged; both stay zero until then.
     */
    internal var cameraWidth = 0
    internal var cameraHeight = 0
    internal lateinit var params: Camera.Parameters

    companion object {
        // Shared camera instance, opened and released by the surface callback
        private var camera: Camera? = null
    }

    constructor(context: Context) : super(context) { holder = getHolder() }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { holder = getHolder() }

    /**
     * Does nothing when no camera is open.
     */
    fun stopPreview() { camera?.stopPreview() }

    override fun dispatchDraw(canvas: Canvas) { super.dispatchDraw(canvas) }

    /**
     * Needs to run before the surface exists, since a callback added later misses surfaceCreated
     * and the camera is never opened.
     */
    fun configureHolder() {
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        holder.addCallback(surfaceCallback)
        setBackgroundColor(Color.TRANSPARENT)
        keepScreenOn = true
    }

    // Builds the projection matrix from the preview size and the camera's horizontal view angle
    private fun computeProjection() {
        // For a 1080 by 1920 surface, the aspect ratio is 0.5625.
        val ratio = cameraWidth.toFloat() / cameraHeight.toFloat()
        android.opengl.Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1f, 1f, 0.5f, 2000f)
        android.opengl.Matrix.perspectiveM(
            projectionMatrix, 0, params.horizontalViewAngle,
            cameraWidth.toFloat() / cameraHeight.toFloat(), 0.5f, 1000f
        )
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {

        override fun surfaceCreated(holder: SurfaceHolder) {
            try {
                camera = Camera.open()
                camera?.setDisplayOrientation(90)
            } catch (e: Exception) {}
            // If opening failed, the exception is swallowed, camera stays null, and the later
            // callbacks skip their work.
            if (camera != null) {
                try { camera!!.setPreviewDisplay(holder) }
                catch (e: IOException) { e.printStackTrace() }
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
            if (camera != null) {
                cameraWidth = w; cameraHeight = h
                // Has to be assigned before computeProjection, which reads the horizontal view
                // angle from it.
                params = camera!!.parameters
                camera?.startPreview()
                computeProjection()
            }
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            try {
                // Nulling the camera afterwards lets a later surfaceCreated open a fresh one.
                holder.removeCallback(this)
                camera?.stopPreview(); camera?.release(); camera = null
                Log.i("surfaceDestroyed", "surfaceDestroyed")
            } catch (e: Exception) {}
        }
    }
}
