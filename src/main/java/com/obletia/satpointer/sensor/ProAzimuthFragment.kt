/*
 * Drives a compass view that shows the device heading against the azimuth of the session's
 * satellite. Sensors are registered in onViewCreated and again on each resume, and are dropped on
 * pause. The rotation vector is used when the preference reports a gyroscope; otherwise the
 * accelerometer and magnetometer are used. Each event updates azimuth in signed degrees and
 * heading in whole degrees from 0 to 359, then redraws the compass with both.
 */
package com.obletia.satpointer.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.View
import com.obletia.satpointer.R
import com.obletia.satpointer.base.BaseFragment
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.GeoUtils
import com.obletia.satpointer.utils.SessionState
import com.obletia.satpointer.widgets.cpv.CompassView

class ProAzimuthFragment : BaseFragment(), SensorEventListener {
    private var sensorManager: SensorManager? = null
    private var azimuth = 0f
    private var heading = 0
    /**
     * Sized 16 and passed to GeoUtils.smooth along with the rotation matrix; getOrientation fills
     * only its first three entries.
     */
    private val mOrientation = FloatArray(16)
    private val rotationMatrix = FloatArray(16)
    /**
     * Both start as zero-filled arrays, so the fallback check below passes unless GeoUtils.smooth
     * returns null.
     */
    private var grav: FloatArray? = FloatArray(3)
    private var mag: FloatArray? = FloatArray(3)
    lateinit var mPreference: AppPreferences

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mPreference = AppPreferences(context)
        sensorManager = context!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        registerSensors()
    }

    companion object Factory {
        fun create(): ProAzimuthFragment {
            return ProAzimuthFragment()

        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            GeoUtils.smooth(event.values.clone(), grav).apply {
                grav = this
            }
        }
        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            GeoUtils.smooth(event.values.clone(), mag).apply {
                mag = this
            }
        }
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) {
            // do nothing if not rotation vector
        } else {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            GeoUtils.smooth(rotationMatrix, mOrientation)
            SensorManager.getOrientation(rotationMatrix, mOrientation)
            azimuth = Math.toDegrees(mOrientation[0].toDouble()).toFloat()
            // Wraps the signed angle into 0 to 359, e.g. -90 gives 270 % 360 = 270 and 45 gives
            // 405 % 360 = 45.
            heading = ((Math.toDegrees(mOrientation[0].toDouble()) + 360).toInt()) % 360
        }
        // is gyroscope sensor does not exist or missing, we'll use the accelerometer and magnetometer data
        if (grav != null && mag != null) {
            SensorManager.getRotationMatrix(rotationMatrix, null, grav, mag)
            SensorManager.getOrientation(rotationMatrix, mOrientation)
            azimuth = Math.toDegrees(mOrientation[0].toDouble()).toFloat()
            // Truncates toward zero before wrapping, e.g. -90.6 becomes -90, then 270.
            heading = (Math.toDegrees(mOrientation[0].toDouble())).toInt()
            if (heading < 0) {
                heading += 360
            }

        }
        // Requires a satellite in SessionState on every event; the compass compares its azimuth
        // with the device heading.
        view?.findViewById<CompassView>(R.id.compass)?.update(azimuth, SessionState.instance?.satellite?.azimuth!!, heading, " ")


    }

    fun registerSensors() {
        // Unlike the AR fragment, this choice does not check the SDK version.
        if (mPreference.isGyroscopeAvailable) {
            // we use the gyroscope
            sensorManager?.registerListener(this, sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME)

        } else {
            sensorManager?.registerListener(this, sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST)
            sensorManager?.registerListener(this, sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST)
        }
    }

    override fun onResume() {
        super.onResume()
        registerSensors()
    }

    override fun onPause() {
        super.onPause()
        sensorManager?.unregisterListener(this)
    }

    override fun getLayoutId() = R.layout.fragment_pro_azimuth

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
