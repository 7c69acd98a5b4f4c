/*
 * Shows a camera preview with an AR overlay that marks the session's satellite and turns a cursor
 * arrow to follow the phone's orientation. Sensor events go to onSensorChanged. It turns either
 * the rotation vector or the smoothed accelerometer and magnetometer readings into a rotation
 * matrix, multiplies that matrix by the projection built in registerSensors, and derives azimuth
 * and inclination from the result. refreshViews sends those angles to the two rulers and starts an
 * UpdateAngleTask. The task turns the gravity components into a roll angle and passes all three
 * angles to the CursorOverlayView. Sensor registration waits 500 ms after each resume, so the
 * projection matrix is built only after that delay.
 */
package com.obletia.satpointer.sensor

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.opengl.Matrix
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.obletia.satpointer.R
import com.obletia.satpointer.ar.CursorOverlayView
import com.obletia.satpointer.base.BaseFragment
import com.obletia.satpointer.satellite.SatelliteIconView
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.CameraPreview
import com.obletia.satpointer.utils.GeoUtils
import com.obletia.satpointer.utils.SessionState
import com.obletia.satpointer.widgets.rlv.ProArHRLV
import com.obletia.satpointer.widgets.rlv.ProArVRLV

class ProArFragment : BaseFragment(), SensorEventListener {
    lateinit var mArLayout: CursorOverlayView

    companion object Factory {
        /**
         * Held in the companion, so it is shared by every instance; setupSatellite replaces it on
         * each resume.
         */
        lateinit var satelliteIcon: SatelliteIconView

        fun create(): ProArFragment {
            return ProArFragment()
        }
    }
    private var sensorManager: SensorManager? = null
    private val handler = Handler()
    var azimuth = 0.0
    var inclination = 0.0
    private var accuracy = 0
    /**
     * Latest gravity components, taken from the smoothed accelerometer or from TYPE_GRAVITY
     * events; UpdateAngleTask reads them on its background thread.
     */
    private var gravityX = 0.0
    private var gravityY = 0.0
    var rotationDegrees = 0
    var pointerDegrees = 0
    lateinit var mPreference: AppPreferences

    private var mOrientation = FloatArray(3)

    private var magneticValues: FloatArray? = FloatArray(3)

    private var accelerometerValues: FloatArray? = FloatArray(3)

    private val rotationMatrix = FloatArray(16)

    private val projectionMatrix = FloatArray(16)

    /**
     * Projection times rotation; onPostExecute passes it to the overlay to place the cursor arrow.
     */
    val mvpMatrix = FloatArray(16)

    private val remappedMatrix = FloatArray(16)



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupArLayout()
        // Uses its own Handler, so the removeCallbacksAndMessages call in onPause does not cancel
        // this lookup.
        Handler().postDelayed({
            // Posted before the equally delayed registerSensors from onResume, so the manager is
            // already set when registration runs.
            // A fragment detached by then has no context and finds no manager.
            sensorManager = context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        }, 500)
        mPreference = AppPreferences(activity)
    }

    /** Called whenever a sensor changes its reading values. */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // Smoothed against the previous reading so the fallback orientation does not jitter
            // with raw sensor noise.
            accelerometerValues = GeoUtils.smooth(event.values.clone(), accelerometerValues)
            gravityX = accelerometerValues!![0].toDouble()
            gravityY = accelerometerValues!![1].toDouble()
        }
        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = GeoUtils.smooth(event.values.clone(), magneticValues)
        }

        if (event.sensor.type == Sensor.TYPE_GRAVITY) {
            gravityX = event.values[0].toDouble()
            gravityY = event.values[1].toDouble()
        }
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            mOrientation = event.values.clone()
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, rotationMatrix, 0)
            SensorManager.remapCoordinateSystem(mvpMatrix, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, remappedMatrix)
            SensorManager.getOrientation(remappedMatrix, mOrientation)
            // Shifts the signed azimuth into 0 to 360, e.g. an orientation of -pi/2 gives -90 +
            // 360 = 270, and a pitch of -30 degrees gives an inclination of 30.
            azimuth = (Math.toDegrees(mOrientation[0].toDouble()) + 360.0) % 360.0
            inclination = -Math.toDegrees(mOrientation[1].toDouble())
            refreshViews()
            // Returning here keeps the accelerometer and magnetometer fallback below from
            // overwriting the angles just taken from the rotation vector.
            return
        }
        // fallback on the accelerometer and magnetometer readings
        if (accelerometerValues != null && magneticValues != null) {
            SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticValues)
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, rotationMatrix, 0)
            SensorManager.remapCoordinateSystem(mvpMatrix, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, remappedMatrix)
            SensorManager.getOrientation(remappedMatrix, mOrientation)
            azimuth = Math.toDegrees(mOrientation[0].toDouble()).toFloat().toDouble()
            // Same range as the rotation-vector path, e.g. -45 becomes 315.
            if (azimuth < 0) {
                azimuth += 360
            }
            inclination = -Math.toDegrees(mOrientation[1].toDouble())
            refreshViews()
        }
    }

    private fun refreshViews() {
        // Substitutes -90 for a NaN inclination before it reaches the vertical ruler.
        if (inclination.equals(Double.NaN)) {
            inclination = -90.0
        }

        requireView().findViewById<ProArVRLV>(R.id.rulerView).setInclination(inclination.toFloat())
        requireView().findViewById<ProArHRLV>(R.id.horizontalRulerView).setAzimuth(azimuth.toFloat())

        // Starts a new task for every orientation update, so the overlay is refreshed at the
        // sensor rate.
        UpdateAngleTask().execute()
    }

    /**
     * Only records the latest accuracy; nothing in this class reads it.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (this.accuracy == accuracy) {
            return
        }
        this.accuracy = accuracy

    }

    fun registerSensors() {
        // Uses the rotation vector only when the preference reports a gyroscope and the SDK is
        // above JELLY_BEAN_MR2; otherwise it registers both fallback sensors at the fastest rate.
        if (mPreference.isGyroscopeAvailable && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // we use the gyroscope
            sensorManager?.registerListener(this, sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME)
        } else {

            sensorManager?.registerListener(this, sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST)

            sensorManager?.registerListener(this, sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST)

        }
        val ratio = 0.5625f
        val near = 0.5f
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1f, 1f, near, 1000f)
        // The projection left in projectionMatrix is this perspective: 59 degree vertical field of
        // view, aspect 0.5625, near plane 0.5 and far plane 1000.
        Matrix.perspectiveM(projectionMatrix, 0, 59f, ratio, near, 1000f)
    }

    private fun setupArLayout() {
        // Runs from onViewCreated, after onAttach has supplied the context.
        mArLayout = CursorOverlayView(context!!, 0)
        val container = requireView().findViewById<RelativeLayout>(R.id.ar_container)
        container.addView(mArLayout)

    }

    private fun startCamera() {
        val preview = requireView().findViewById<CameraPreview>(R.id.custom_camera_pro)
        preview.configureHolder()
    }

    override fun onResume() {
        super.onResume()
        startCamera()
        // Delayed by the same 500 ms as the sensor manager lookup in onViewCreated. onPause drops
        // the registration while it still waits.
        handler.postDelayed({ registerSensors() }, 500)
        setupSatellite()
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
        // Unregisters every sensor this listener holds, so no events arrive while paused.
        sensorManager?.unregisterListener(this)
    }


    @SuppressLint("StaticFieldLeak")
    inner class UpdateAngleTask : AsyncTask<Array<Int>, Void, Long?>() {

        override fun doInBackground(vararg array: Array<Int>?): Long? {
            // atan2 lies in (-pi, pi], so adding 2 pi gives 180 to 540 degrees; e.g. gravityX 0
            // and gravityY 9.8 give 90 + 360 = 450.
            val degrees = Math.abs(Math.toDegrees(Math.atan2(gravityY, gravityX) + 2 * Math.PI)).toInt()
            rotationDegrees = degrees
            // 450 gives 450 % 360 = 90. Values up to 360 take the other branch, e.g. 270 gives
            // (360 % 270) * -1 = -90, which onPostExecute turns into a rotation of 180.
            pointerDegrees = if (degrees > 360) degrees % 360 else 360 % degrees * -1
            return null
        }

        override fun onPostExecute(result: Long?) {
            super.onPostExecute(result)
            // A pointer at 90 gives a rotation of 0.
            mArLayout.setOrientation((pointerDegrees - 90) * -1f, azimuth.toFloat(), inclination.toFloat())
            // Needs the fragment's view to still exist, because requireView throws once the view
            // is destroyed.
            mArLayout.updateCursorArrow(requireView().findViewById<ImageView>(R.id.cursor_arrow_pro), mvpMatrix)
            mArLayout.postInvalidate()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     *     Here we setup the satellite marker view and add it to the AR layout
     */

    private fun setupSatellite() {
        // Clears the previous marker before adding a new one, so repeated resumes do not stack
        // icons.
        mArLayout.clearViews()
        val satellite = SessionState.instance?.satellite
        satelliteIcon = SatelliteIconView(context)
        // Requires SessionState to hold a satellite; its azimuth and elevation place the marker.
        satelliteIcon.azimuth = satellite!!.azimuth
        satelliteIcon.inclination = satellite.elevation
        satelliteIcon.bmp = BitmapFactory.decodeResource(resources, R.mipmap.ic_satellite)
        satelliteIcon.name = satellite.name
        mArLayout.addSatelliteView(satelliteIcon)
    }


    override fun getLayoutId() = R.layout.fragment_pro_ar

}
