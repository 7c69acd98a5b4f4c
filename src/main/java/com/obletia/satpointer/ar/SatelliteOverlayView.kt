/*
 * Places satellite markers, compass-direction labels and a horizon line over a camera view and
 * draws them with a fixed viewfinder on top. The caller adds views with the add and set methods,
 * then on each frame passes one projection matrix to layoutSatellites, layoutDirections and
 * layoutHorizon. These turn each view's angles into a vector, project it, convert the result to
 * pixels and set the view's position and visibility. setOrientation stores the latest tilt,
 * azimuth and elevation and schedules onDraw. onDraw paints markers, the horizon, labels and then
 * the viewfinder, so later items appear above earlier ones. clearViews empties every list and
 * resets the shared hemisphere sign.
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
import com.obletia.satpointer.R
import com.obletia.satpointer.satellite.HorizonLineView
import com.obletia.satpointer.satellite.SatelliteLabelView
import com.obletia.satpointer.satellite.SatelliteMarkerView
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.GeoUtils
import com.obletia.satpointer.utils.SessionState
import java.util.Vector
import kotlin.math.cos
import kotlin.math.sin

@SuppressLint("InlinedApi", "DrawAllocation")
class SatelliteOverlayView(context: Context) : View(context) {
    @Volatile
    internal var horizonView: HorizonLineView? = null
    private var tilt = 0f

    internal var elevation = 0f
    internal var azimuth = 0f

    @Volatile
    internal var satelliteViews: Vector<SatelliteMarkerView>? = Vector()

    @Volatile
    internal var directionViews = Vector<SatelliteLabelView>()
    /**
     * These are integers, but the layout arithmetic promotes them to double before scaling, so
     * pixel positions are not truncated.
     */
    private var screenWidth = GeoUtils.screenWidth
    private var screenHeight = GeoUtils.screenHeight - GeoUtils.getStatusBarHeight()
    /**
     * Each layout method has its own input and result arrays, so the three methods can run one
     * after another without overwriting each other's values. The arrays are still not safe for
     * overlapping calls to the same method.
     */
    private val satelliteResult = FloatArray(4)
    private val directionResult = FloatArray(4)
    private val horizonResult = FloatArray(4)
    private val satelliteVector = FloatArray(4)
    private val directionVector = FloatArray(4)
    private val horizonVector = FloatArray(4)
    private var viewAngle = 59.0
    internal var mPreference: AppPreferences



    private lateinit var viewFinder: Bitmap
    init {
        mPreference = AppPreferences(context)

        try {
            viewFinder = BitmapFactory.decodeResource(resources, R.mipmap.ic_view_finder)
        } catch (e: Exception) {
        }
    }

    /**
     * Only stores the angles and posts an invalidate, and onDraw hands them to the views.
     * Positions change only through the layout methods.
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

    fun addDirectionView(view: SatelliteLabelView) {
        directionViews.add(view)
    }

    /**
     * Replaces any earlier horizon. clearViews sets it back to null.
     */
    fun setHorizonView(view: HorizonLineView) {
        horizonView = view
    }

    /**
     * After a clear, markers, labels and the horizon must all be added again before the next
     * layout.
     */
    fun clearViews() {
        satelliteViews!!.removeAllElements()
        directionViews.removeAllElements()
        horizonView = null

        // Sets hemisphereSign to -1 for a positive latitude and +1 otherwise, which includes a
        // latitude of exactly 0.
        SessionState.instance?.hemisphereSign = if (mPreference.latitude > 0) -1 else +1
    }

    private var paint = Paint()
    /**
     * Each section has its own try, so a failure while drawing markers still lets the horizon,
     * labels and viewfinder draw.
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
        // The horizon is drawn only when the preference allows it, and it receives the current
        // tilt on every frame.
        if (mPreference.isHorizonVisible && horizonView != null) {
            try {
                horizonView?.tilt = tilt
                canvas.save()
                horizonView!!.draw(canvas)
                canvas.restore()
            } catch (e: Exception) {
            }
        }

        if (satelliteViews != null) {
            try {
                for (view in directionViews) {
                    if (view != null) {
                        if (view.visible) {
                            view.tilt = tilt
                            canvas.save()
                            view.draw(canvas)
                            canvas.restore()
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }

        // The viewfinder is centred in the area below the status bar using integer division. With
        // screenHeight 2000, status bar 100 and bitmap height 200, top = 2100 / 2 - 100 - 100 =
        // 850, which equals (2000 - 100) / 2 - 100.
        canvas.drawBitmap(
            viewFinder,
            (GeoUtils.screenWidth / 2 - viewFinder.width / 2).toFloat(),
            ((GeoUtils.screenHeight + GeoUtils.getStatusBarHeight()) / 2 - viewFinder.height / 2 - GeoUtils.getStatusBarHeight()).toFloat(),
            paint
        )
    }

    /**
     * Projects each marker as a point with w = 1. Index 0 holds cos(inclination)·sin(azimuth) and
     * index 1 holds cos(inclination)·cos(azimuth). For example, azimuth 90 and inclination 0 give
     * (1, 0, 0, 1), and inclination 90 gives (0, 0, 1, 1).
     */
    fun layoutSatellites(multiplicationMatrix: FloatArray) {
        if (satelliteViews!!.size == 0) return
        for (view in satelliteViews!!) {
            // The try is inside the loop, so one failing marker is logged and the rest are still
            // laid out.
            try {
                val x = (Math.cos(Math.toRadians(view.inclination.toDouble())) * sin(
                    Math.toRadians(
                        view.azimuth.toDouble()
                    )
                )).toFloat()
                val y = (Math.cos(Math.toRadians(view.inclination.toDouble())) * cos(
                    Math.toRadians(
                        view.azimuth.toDouble()
                    )
                )).toFloat()
                val z = (Math.sin(Math.toRadians(view.inclination.toDouble()))).toFloat()

                satelliteVector[0] = x
                satelliteVector[1] = y
                satelliteVector[2] = z
                satelliteVector[3] = 1f

                Matrix.multiplyMV(
                    satelliteResult,
                    0,
                    multiplicationMatrix,
                    0,
                    satelliteVector,
                    0
                )

                // Normalized device coordinates to screen pixels
                val finaleX =
                    (0.5 * ((satelliteResult[0] / satelliteResult[3]) + 1) * screenWidth).toFloat()
                val finaleY =
                    (screenHeight - (screenHeight * 0.5 * ((satelliteResult[1] / satelliteResult[3]) + 1))).toFloat()
                val finaleZ = satelliteResult[2]

                // Only a projected depth above -0.5 makes the marker visible. Hidden markers keep
                // their last x and y.
                if (finaleZ > -.5) {
                    view.x = finaleX
                    view.y = finaleY
                    view.visible = true
                } else {
                    view.visible = false
                }
            } catch (e: Exception) {
                Log.e("ArLayout", e.message)
            }
        }
    }

    /**
     * azimuth goes straight into cos/sin with no toRadians, so it is in radians. cos(0.0) is 1.
     * The stored vector is (sin a, cos a, 0, 0). For example, azimuth 0 gives (0, 1, 0, 0). With
     * w = 0 the matrix translation is ignored.
     */
    fun layoutHorizon(multiplicationMatrix: FloatArray, azimuth: Float) {
        // cos(0.0) is 1, so the horizon point always lies at zero elevation.
        val x = (1 * Math.cos(0.0) * Math.cos(azimuth.toDouble())).toFloat()
        val y = (1 * Math.cos(0.0) * Math.sin(azimuth.toDouble())).toFloat()
        val z = 0f
        horizonVector[0] = y
        horizonVector[1] = x
        horizonVector[2] = z
        horizonVector[3] = 0f
        Matrix.multiplyMV(horizonResult, 0, multiplicationMatrix, 0, horizonVector, 0)
        val finaleX =
            (0.5 * ((horizonResult[0] / horizonResult[3]) + 1) * screenWidth).toFloat()
        val finaleY =
            (screenHeight - (screenHeight * 0.5 * ((horizonResult[1] / horizonResult[3]) + 1))).toFloat()
        if (horizonView != null) {
            horizonView!!.x = finaleX
            horizonView!!.y = finaleY
        }
    }

    /**
     * Labels are projected as directions with z = 0, so they always sit on the horizon plane, and
     * inclination only scales the horizontal length.
     */
    fun layoutDirections(multiplicationMatrix: FloatArray) {
        if (directionViews.size == 0) return
        for (view in directionViews) {
            try {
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
                val z = 0f

                // x and y are swapped so that index 0 holds the sin(azimuth) part and index 1 the
                // cos part, the same order layoutSatellites builds directly.
                directionVector[0] = y
                directionVector[1] = x
                directionVector[2] = z
                // w = 0 means a direction, so the matrix translation does not move the labels.
                directionVector[3] = 0f
                Matrix.multiplyMV(
                    directionResult,
                    0,
                    multiplicationMatrix,
                    0,
                    directionVector,
                    0
                )

                val finaleX =
                    (0.5 * ((directionResult[0] / directionResult[3]) + 1) * screenWidth).toFloat()
                val finaleY =
                    (screenHeight - (screenHeight * 0.5 * ((directionResult[1] / directionResult[3]) + 1))).toFloat()
                val finaleZ = directionResult[2]
                // The same -0.5 depth cut-off as for markers decides whether a label is shown.
                if (finaleZ > -.5) {
                    view.x = finaleX
                    view.y = finaleY
                    view.visible = true
                } else {
                    view.visible = false
                }
            } catch (e: Exception) {
                Log.e("ArLayout", e.message)
            }
        }
    }
}
