/*
 * Projects satellite markers onto the screen and points a cursor arrow at each one. The caller
 * passes a combined projection matrix to updateCursorArrow, which turns each marker's inclination
 * and azimuth into a direction vector. It maps the projected result to pixels and either places
 * the marker or hides it and turns the arrow. setOrientation stores the latest angles and asks for
 * a redraw, and onDraw pushes those angles into each visible marker before drawing it.
 */
package com.obletia.satpointer.ar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.opengl.Matrix
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.obletia.satpointer.R
import com.obletia.satpointer.satellite.HorizonLineView
import com.obletia.satpointer.satellite.SatelliteLabelView
import com.obletia.satpointer.satellite.SatelliteMarkerView
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.GeoUtils
import com.obletia.satpointer.utils.SessionState
import java.util.Vector
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@SuppressLint("InlinedApi", "DrawAllocation", "ViewConstructor")
class CursorOverlayView(context: Context, private val mode:Int) : View(context) {
    @Volatile
    internal var horizonView: HorizonLineView? = null
    private var tilt = 0f

    internal var elevation = 0f
    internal var azimuth = 0f

    /**
     * Both onDraw and updateCursorArrow dereference this with !!, so it must never be set to null
     * while either can run.
     */
    @Volatile
    internal var satelliteViews: Vector<SatelliteMarkerView>? = Vector()

    @Volatile
    internal var directionViews = Vector<SatelliteLabelView>()
    /**
     * Both scratch arrays are reused on every call to updateCursorArrow, so overlapping calls
     * would overwrite each other's values.
     */
    private val transformedResult = FloatArray(4)
    private val satelliteVector = FloatArray(4)
    private var screenWidth = GeoUtils.screenWidth.toFloat()
    /**
     * The height excludes the status bar, so pixel rows are counted from the top of the area below
     * it.
     */
    private var screenHeight = (GeoUtils.screenHeight - GeoUtils.getStatusBarHeight()).toFloat()
    private var viewAngle = 59.0
    internal var mPreference: AppPreferences

    private lateinit var viewFinder: Bitmap

    private var arrowAngle = 0.0
    init {
        mPreference = AppPreferences(context)

        // If decoding throws, the exception is swallowed and viewFinder stays uninitialised.
        try {
            viewFinder = BitmapFactory.decodeResource(resources, R.mipmap.ic_view_finder)
        } catch (e: Exception) {
        }
    }

    /**
     * postInvalidate can be called from any thread, so orientation updates from a sensor thread
     * still trigger a redraw.
     */
    fun setOrientation(tilt: Float, azimuth: Float, elevation: Float) {
        this.tilt = tilt
        this.azimuth = azimuth
        this.elevation = elevation
        postInvalidate()
    }

    fun addSatelliteView(view: SatelliteMarkerView) {
        satelliteViews!!.add(view)
    }


    fun clearViews() {
        satelliteViews!!.removeAllElements()
        directionViews.removeAllElements()
        horizonView = null

        // The stored latitude is read again on every clear, so a changed location takes effect the
        // next time views are cleared.
        SessionState.instance?.hemisphereSign = if (mPreference.latitude > 0) -1 else +1
    }

    private var paint = Paint()
    /**
     * One try wraps the whole loop, so an exception from any marker ends drawing for the rest of
     * the markers in that frame.
     */
    override fun onDraw(canvas: Canvas) {
        if (satelliteViews != null) {
            try {
                for (view in satelliteViews!!) {
                    if (view != null) {
                        if (view.visible) {

                            view.setOrientation(tilt, azimuth, elevation)
                            canvas.save()
                            view.draw(canvas)
                            canvas.restore()
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    fun updateCursorArrow(cursorArrow: ImageView, multiplicationMatrix: FloatArray) {
        if (satelliteViews!!.size == 0) return
        for (view in satelliteViews!!) {
            // For inclination 0 and azimuth 90, x ≈ 0 and y = 1, so the vector becomes (1, 0, 0,
            // 1), because x and y are swapped below.
            val x = (Math.cos(Math.toRadians(view.inclination.toDouble())) * cos(
                Math.toRadians(
                    view.azimuth.toDouble()
                )
            )).toFloat()
            val y = (Math.cos(Math.toRadians(view.inclination.toDouble())) * sin(
                Math.toRadians(
                    view.azimuth.toDouble()
                )
            )).toFloat()
            val z = (Math.sin(Math.toRadians(view.inclination.toDouble()))).toFloat()

            satelliteVector[0] = y
            satelliteVector[1] = x
            satelliteVector[2] = z
            // w = 1 makes this a point, so the translation part of the matrix applies.
            satelliteVector[3] = 1f

            Matrix.multiplyMV(
                transformedResult,
                0,
                multiplicationMatrix,
                0,
                satelliteVector,
                0
            )

            // This maps normalised coordinates to pixels: x = 0 gives screenWidth / 2, y = 1 gives
            // row 0 at the top, and y = -1 gives screenHeight.
            val targetX =
                (0.5 * ((transformedResult[0] / transformedResult[3]) + 1) * screenWidth).toFloat()
            val targetY =
                (screenHeight - (screenHeight * 0.5 * ((transformedResult[1] / transformedResult[3]) + 1))).toFloat()
            val depth = transformedResult[2]
            Log.i("erezrzetzet", depth.toString())
            // Angle from the screen centre towards the target, measured from straight up
            arrowAngle =
                atan2(
                    (targetY - screenHeight / 2).toDouble(),
                    (targetX - screenWidth / 2).toDouble()
                ) - atan2(-1.0, 0.0)
            // In either out-of-view case the arrow is turned by π the other way and the method
            // returns, so markers after this one are not laid out in this call.
            if(mode == 0 && depth <= -1){
                view.visible = false
                cursorArrow.rotation =
                    Math.toDegrees(arrowAngle + Math.PI).toFloat()
                return
            } else if(mode == 1 && depth >=-1){
                view.visible = false
                cursorArrow.rotation =
                    Math.toDegrees(arrowAngle - Math.PI).toFloat()
                return
            }
            else {
                view.visible = true
                view.x = targetX
                view.y = targetY
            }

            // When the target is less than screenWidth pixels from the centre the arrow is hidden,
            // and at that distance or more it is shown. Visibility is only changed when it
            // actually flips.
            val distance = sqrt(
                ((screenWidth / 2 - targetX) * (screenWidth / 2 - targetX) +
                        (screenHeight / 2 - targetY) * (screenHeight / 2 - targetY)).toDouble()
            )
            if (distance < screenWidth && cursorArrow.getVisibility() == View.VISIBLE) cursorArrow.setVisibility(
                View.INVISIBLE
            ) else if (distance >= screenWidth && cursorArrow.getVisibility() == View.INVISIBLE) cursorArrow.setVisibility(
                View.VISIBLE
            )
            // The arrow is rotated even while it is invisible, so it already points the right way
            // when it reappears.
            cursorArrow.rotation = Math.toDegrees(arrowAngle).toFloat()
        }
    }
}
