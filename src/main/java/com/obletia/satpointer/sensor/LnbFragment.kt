/*
 * Shows the LNB skew angle on a compass view, derived from the X and Y components of gravity,
 * together with the current satellite's tilt from SessionState. onViewCreated sets up preferences
 * and the sensor manager, then pushes the compass down by a margin taken from the screen size.
 * onResume registers the gravity sensor when the preference is set, else a smoothed accelerometer,
 * and onPause unregisters it.
 */
package com.obletia.satpointer.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.obletia.satpointer.R
import com.obletia.satpointer.base.BaseFragment
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.GeoUtils
import com.obletia.satpointer.utils.SessionState
import com.obletia.satpointer.widgets.cpv.CompassViewLNB
import kotlin.math.atan2

class LnbFragment : BaseFragment(), SensorEventListener {
    lateinit var mPreference: AppPreferences

    companion object {
        fun newInstance(): LnbFragment {
            return LnbFragment()
        }
    }

    private var sensorManager: SensorManager? = null
    private var lnbOffset : Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mPreference= AppPreferences(activity)
        sensorManager = requireContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // For a 1080 × 1920 screen: 1920 - 540 - 540 / 9 = 1920 - 540 - 60 = 1320.
        lnbOffset = (GeoUtils.screenHeight - (GeoUtils.screenWidth / 2) - (GeoUtils.screenWidth / 2) / 9 )
        val params = requireView().findViewById<CompassViewLNB>(R.id.compassLNB).layoutParams as ViewGroup.MarginLayoutParams
        // The offset goes in as a negative bottom margin, with a right margin of 10.
        params.setMargins(0, 0, 10, -lnbOffset)
        requireView().findViewById<CompassViewLNB>(R.id.compassLNB).layoutParams = params
    }

    /**
     * gravity holds the last smoothed accelerometer reading, null until the first one, and is
     * passed back into each smoothing step.
     */
    private var gravity: FloatArray? = null
    private var gravityX = 0.0
    private var gravityY = 0.0

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_GRAVITY) {
            gravityX = event.values[0].toDouble()
            gravityY = event.values[1].toDouble()

        }
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            gravity =
                GeoUtils.smooth(event.values.clone(), gravity /* last smoothed value */)
            gravityX = gravity!![0].toDouble()
            gravityY = gravity!![1].toDouble()
        }
        // 2π + atan2 puts the value in (180°, 540°], so abs changes nothing and toInt truncates;
        // upright with X = 0 and Y = 9.8 gives 450.
        val rawAngle = Math.abs(Math.toDegrees(Math.PI * 2 + atan2(gravityY, gravityX))).toInt()
        // Any exception in this block skips this event's update, including the one the !! throws
        // when SessionState holds no satellite or tilt.
        try {
            // For readings from 181 to 540 both branches equal rawAngle - 360: 450 gives 90
            // and 270 gives -90. rawAngle is never below 180, so this never divides by zero.
            val azimuth: Int = if (rawAngle > 360) (rawAngle % 360) else (360 % rawAngle) * -1
            // With 450 the azimuth is 90, so the compass gets 0 and the label "0°"; X = 9.8 and Y
            // = 0 give 360, azimuth 0 and -90.
            requireView().findViewById<CompassViewLNB>(R.id.compassLNB)
                .update(
                    (azimuth - 90).toFloat(),
                    SessionState.instance?.satellite?.tilt!!.toFloat(),
                    "°", ((azimuth - 90).toString() + "°")
                )
        }catch (e: Exception){
        }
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
    override fun getLayoutId() =   R.layout.fragment_pro_lnb
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
