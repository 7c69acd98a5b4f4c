/*
 * Shows the device's tilt on a ruler view, computed from the Y and Z components of gravity.
 * onViewCreated must set mPreference and sensorManager before onResume registers one listener, for
 * the gravity sensor or the accelerometer depending on a preference, and onPause removes it. Each
 * event recomputes the angle, keeps it in fields shared between events and pushes it to the ruler.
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
import com.obletia.satpointer.widgets.rlv.ProInclinationRLV
import kotlin.math.atan2

class InclinationFragment : BaseFragment(), SensorEventListener {
    lateinit var mPreference: AppPreferences
    companion object {
        fun newInstance(): InclinationFragment {
            return InclinationFragment()
        }
    }

    private var sensorManager: SensorManager? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mPreference=AppPreferences(activity)
        sensorManager = requireContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    /**
     * Last smoothed accelerometer reading, null until the first accelerometer event and fed back
     * into each next smoothing step.
     */
    private var gravity: FloatArray? = null
    private var rawAngle = 0.0f
    private var inclinationAngle = 0.0F
    private var gravityY = 0.0
    private var gravityZ = 0.0

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_GRAVITY) {
            gravityY = event.values[1].toDouble()
            gravityZ = event.values[2].toDouble()
            // atan2 gives (-180°, 180°], so rawAngle lies in (-90°, 270°]: upright with Y = 9.8
            // and Z = 0 gives 90, lying face up with Y = 0 and Z = 9.8 gives 180.
            rawAngle = Math.toDegrees((Math.PI / 2) + atan2(gravityZ, gravityY)).toFloat()
            // Folds angles above 90 back so the result stays in (-90, 90]: 180 becomes 0 and 120
            // becomes 60.
            inclinationAngle = if (rawAngle > 90)  180 - rawAngle else rawAngle
        }
            if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // Smooths the new sample against the previous result; clone hands smooth a copy rather
            // than the event's own array.
            gravity =
                GeoUtils.smooth(event.values.clone(), gravity /* last smoothed value */)
                gravityY = gravity!![1].toDouble()
                gravityZ = gravity!![2].toDouble()
                rawAngle = Math.toDegrees((Math.PI / 2) + atan2(gravityZ, gravityY)).toFloat()
                inclinationAngle = (if (rawAngle > 90)  180 - rawAngle else rawAngle)
        }
        // Runs for every event, redrawing with the angle last computed.
        requireView().findViewById<ProInclinationRLV>(R.id.rulerView).setInclination(
            inclinationAngle
        )
    }

    // Listens to the gravity sensor when the preference is set, else to the accelerometer.
    fun registerListeners() {
        if (mPreference.isGyroscopeAvailable) {
            sensorManager?.registerListener(this,
                sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY),
                SensorManager.SENSOR_DELAY_GAME)
        } else {
            sensorManager?.registerListener(this,
                sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME)
        }
    }

    override fun onResume() {
        super.onResume()
        registerListeners()
    }

    override fun onPause() {
        super.onPause()
        sensorManager?.unregisterListener(this)
    }
    override fun getLayoutId() =   R.layout.fragment_pro_inclination
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
