/*
 * Helpers shared by the Robolectric tests: preferences over the running application, main-looper
 * time, Realm seeding, finger-like taps, polling for background work, and sensors with readings
 * sent to them.
 */
package com.obletia.satpointer

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.obletia.satpointer.model.Satellite
import com.obletia.satpointer.utils.AppPreferences
import io.realm.Realm
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

fun preferences() = AppPreferences(RuntimeEnvironment.getApplication())

/**
 * idleFor(0) runs only what is already due; a positive value moves the clock forward and runs the
 * delayed tasks it reaches.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Stores satellites (name to longitude) with their angles worked out for the stored place. */
fun storeSatellites(vararg satellites: Pair<String, Float>) {
    val prefs = preferences()
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    // Ids are argument positions from 0, so the first pair gets id 0 and the fifth gets id 4.
    satellites.forEachIndexed { id, (name, longitude) ->
        val satellite = Satellite(id, name, longitude)
        // The angles use the stored place, so latitude and longitude must be set in preferences
        // before this call.
        satellite.calculateElevation(prefs.latitude, prefs.longitude, longitude)
        satellite.calculateAzimuth(prefs.latitude, prefs.longitude, longitude)
        satellite.calculateTilt(prefs.latitude, prefs.longitude, longitude)
        realm.copyToRealm(satellite)
    }
    realm.commitTransaction()
}

/** Taps a row of a list the way a finger does, down then up. */
fun tapRow(list: RecyclerView, position: Int) {
    idle()
    val row = list.findViewHolderForAdapterPosition(position)!!.itemView
    // row.left and row.top are within the list, so the centre is in the list's own coordinates,
    // which its dispatchTouchEvent expects.
    val x = row.left + row.width / 2f
    val y = row.top + row.height / 2f
    val time = SystemClock.uptimeMillis()
    list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0))
    idle()
}

/** Runs the main looper until the condition holds, for work that a background thread hands back. */
fun waitFor(condition: () -> Boolean) {
    // Up to 200 rounds of 10 ms of looper time plus a real 10 ms sleep, so a background thread
    // gets real time to run. After about two seconds the test fails.
    for (i in 1..200) {
        idle(10)
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}

private val sensors get() = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager

/** Gives the device the sensors the app may ask for. */
fun addSensors() {
    for (type in intArrayOf(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD))
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(type))
}

/** A reading of the given sensor, handed to its listeners as Android does. */
fun send(type: Int, vararg values: Float) {
    // getDefaultSensor gives null for a type that was never added, so addSensors must run before
    // the first send.
    val sensor = sensors.getDefaultSensor(type)
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor)
    idle()
}
