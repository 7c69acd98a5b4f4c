/*
 * Shows a camera preview with an overlay that points toward the session's chosen satellite, plus
 * labels for its name and longitude. initViews attaches a CursorOverlayView and fetches the sensor
 * manager 500 ms later. onResume starts the camera, rebuilds the satellite icon and registers
 * sensors after another 500 ms; onPause cancels a registration still waiting and unregisters. Each
 * sensor event recomputes azimuth, inclination and an arrow angle from gravity. It then hands them
 * to the overlay, which moves the arrow using viewMatrix and redraws.
 */
package com.obletia.satpointer.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.opengl.Matrix
import android.os.Build
import android.os.Handler
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.obletia.satpointer.MyApplication
import com.obletia.satpointer.R
import com.obletia.satpointer.ar.CursorOverlayView
import com.obletia.satpointer.base.BaseActivity
import com.obletia.satpointer.satellite.SatelliteIconView
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.CameraPreview
import com.obletia.satpointer.utils.GeoUtils
import com.obletia.satpointer.utils.SessionState

class ProActivityFlat : BaseActivity(), SensorEventListener {

    /**
     * Set in initViews; registerSensors reads its gyroscope flag to choose which sensors to use.
     */
    lateinit var mPreference : AppPreferences

    private var sensorManager: SensorManager? = null
    /**
     * Carries only the delayed sensor registration, so onPause can clear it without touching other
     * handlers.
     */
    private val handler = Handler()
    private var accuracy: Int = 0

    /**
     * gravityX and gravityY feed the atan2 that drives the arrow; they come from smoothed
     * accelerometer values or raw gravity readings.
     */
    private var gravityX = 0.0

    private var gravityY = 0.0

    /**
     * Holds the raw rotation-vector reading, and getOrientation then overwrites its first three
     * slots with azimuth, pitch and roll in radians.
     */
    private var rotationVector = FloatArray(3)
    /**
     * geomagnetic and gravity start as three zeros rather than null, so the fused block in
     * onSensorChanged passes its null check from the first event.
     */
    private var geomagnetic: FloatArray? = FloatArray(3)
    private var gravity: FloatArray? = FloatArray(3)
    /**
     * Four-by-four matrices, the size Matrix.multiplyMM needs.
     */
    private var rotationMatrix = FloatArray(16)
    /**
     * Filled by registerSensors; until then it is all zeros, so every viewMatrix product is zero.
     */
    private var projectionMatrix = FloatArray(16)
    private var viewMatrix = FloatArray(16)
    private var remappedMatrix = FloatArray(16)

    private var bearing: Int = 0
    private var arrowAngle: Int = 0
    private var azimuthDegrees = 0.0
    private var inclinationDegrees = 0.0
    private lateinit var mArLayout: CursorOverlayView


    companion object {
        /**
         * Shared by every instance of this activity; initPointer replaces it on each resume.
         */
        lateinit var satelliteIcon: SatelliteIconView
    }

    /**
     * requestWindowFeature only works before the content view is set, so the no-title request
     * takes effect only if this runs before the layout is applied.
     */
    override fun getLayoutId(): Int {
        requestWindow()
        return R.layout.activity_pro_flat
    }

    private fun requestWindow(){

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Setting the status bar colour needs API 21, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.setStatusBarColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        initArLayout()
        // This lookup is posted on its own Handler, so onPause does not cancel it. If
        // MyApplication.context is null, the cast to the non-null SensorManager throws inside the
        // callback.
        Handler().postDelayed({
            sensorManager = MyApplication.context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        }, 500)

        mPreference = AppPreferences(applicationContext)
        findViewById<TextView>(R.id.satellite_name).text = SessionState.instance?.satellite?.name

        // The double-bang throws if there is no session, satellite or longitude. Negative
        // longitudes drop their sign and read west: -13.0 shows as "13.0° W", 19.2 as "19.2° E",
        // and 0 as east.
        if(SessionState.instance?.satellite?.longitude!! < 0){
            findViewById<TextView>(R.id.satellite_position).text = (SessionState.instance?.satellite?.longitude!! * -1).toString() + "° W"
        }
        else{
            findViewById<TextView>(R.id.satellite_position).text = SessionState.instance?.satellite?.longitude.toString() + "° E"
        }

        // applicationContext only supplies the inflater; the dialog builder uses this activity.
        findViewById<ImageButton>(R.id.info).setOnClickListener { showInfoDialog(applicationContext) }
        findViewById<TextView>(R.id.close).setOnClickListener { finish() }
    }

    private fun showInfoDialog(context: Context) {
        val builder = AlertDialog.Builder(this)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // If this activity has no layout_root view, the root is null and the popup layout is
        // inflated without being attached.
        val view = inflater.inflate(R.layout.popup_info, findViewById<LinearLayout>(R.id.layout_root))
        val image = view.findViewById<ImageView>(R.id.image_info)
        val headerText = view.findViewById<TextView>(R.id.info_header_text)
        val description = view.findViewById<TextView>(R.id.info_description_text)

        image.setImageResource(R.drawable.ic_popup_aim)
        headerText.text = resources.getString(R.string.locate_the_satellite)
        description.text = resources.getString(R.string.follow_the_arrow_until_you_locate_the_satellite_on_the_screen_if_there_is_not_obstacle_between_your_)

        builder.setView(view)
        val dialog = builder.create()
        // Removing the frame background and the dimming leaves only the inflated layout drawn over
        // the camera preview.
        if (dialog.window != null)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (dialog.window != null)
            dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.show()
    }

    override fun onSensorChanged(sensorEvent: SensorEvent) {
        when (sensorEvent.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // The event's values array is cloned before it is kept, since the framework may
                // reuse that array for later events.
                gravity = GeoUtils.smooth(sensorEvent.values.clone(), gravity)
                gravityX = gravity!![0].toDouble()
                gravityY = gravity!![1].toDouble()
            }

            Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic = GeoUtils.smooth(sensorEvent.values.clone(), geomagnetic)

            Sensor.TYPE_GRAVITY -> {
                gravityX = sensorEvent.values[0].toDouble()
                gravityY = sensorEvent.values[1].toDouble()
            }

            Sensor.TYPE_ROTATION_VECTOR -> {
                rotationVector = sensorEvent.values.clone()
                SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector)
                Matrix.multiplyMM(viewMatrix, 0, projectionMatrix, 0, rotationMatrix, 0)
                SensorManager.remapCoordinateSystem(viewMatrix, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, remappedMatrix)
                SensorManager.getOrientation(remappedMatrix, rotationVector)
                // Wraps the azimuth into 0 to 360: -30° becomes 330°, and 45° stays 45°.
                azimuthDegrees = (Math.toDegrees(rotationVector[0].toDouble()) + 360) % 360
                inclinationDegrees = -Math.toDegrees(rotationVector[1].toDouble())
            }
        }

        // This runs after every event, whatever its type, with the same AXIS_X remap as the
        // rotation-vector branch.
        if (gravity != null && geomagnetic != null) {
            SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)
            Matrix.multiplyMM(viewMatrix, 0, projectionMatrix, 0, rotationMatrix, 0)
            SensorManager.remapCoordinateSystem(viewMatrix, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, remappedMatrix)
            SensorManager.getOrientation(remappedMatrix, rotationVector)
            azimuthDegrees = Math.toDegrees(rotationVector[0].toDouble()).toFloat().toDouble() // orientation
            // Same wrap as the rotation-vector branch: -90° becomes 270°.
            if (azimuthDegrees < 0.0f) {
                azimuthDegrees += 360.0
            }
            inclinationDegrees = -Math.toDegrees(rotationVector[1].toDouble())
        }

        // atan2 lies in (-180°, 180°], so adding 2π gives bearing in (180, 540], truncated to an
        // integer. Both branches then give arrowAngle roughly equal to that atan2 angle. Gravity
        // (0, 9.8) gives 450 and then 90. Gravity (9.8, 0) gives 360 and then 0. Gravity (0, -9.8)
        // gives 270, then 360 % 270 = 90, negated to -90. Because bearing never falls below 180,
        // the modulo never divides by zero.
        bearing = Math.abs(Math.toDegrees(Math.atan2(gravityY, gravityX) + 2 * Math.PI)).toInt()
        if (bearing > 360) {
            arrowAngle = bearing % 360
        } else {
            arrowAngle = (360 % bearing) * -1
        }

        // Turns arrowAngle into 90 minus that angle: 90 gives 0, 0 gives 90, and -90 gives 180.
        val rotateAngle = (arrowAngle - 90) * -1f

        mArLayout.setOrientation(rotateAngle, azimuthDegrees.toFloat(), inclinationDegrees.toFloat())

        val arrow = findViewById<ImageView>(R.id.cursor_arrow_pro)
        // The arrow uses viewMatrix, the projection-times-rotation product before remapping.
        // postInvalidate queues the redraw without needing the UI thread.
        mArLayout.updateCursorArrow(arrow, viewMatrix)
        mArLayout.postInvalidate()

    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (this.accuracy != accuracy) {
            this.accuracy = accuracy
        }
    }

    /**
     * Rebuilds the overlay with one icon placed at the session satellite's azimuth and elevation,
     * its name and the satellite bitmap.
     */
    private fun initPointer() {
        mArLayout.clearViews()
        val satellite = SessionState.instance?.satellite
        // satelliteIcon lives in the companion object, so every resume replaces the single shared
        // icon. A missing session satellite throws on the next line.
        satelliteIcon = SatelliteIconView(applicationContext)
        satelliteIcon.azimuth = satellite!!.azimuth
        satelliteIcon.inclination = satellite.elevation
        satelliteIcon.bmp = BitmapFactory.decodeResource(resources, R.mipmap.ic_satellite)
        satelliteIcon.name = satellite.name
        mArLayout.addSatelliteView(satelliteIcon)
    }

    fun registerSensors() {
        // With the gyroscope preference set and API 19 or later, the fused rotation vector is used
        // at game rate. Otherwise accelerometer and magnetometer readings arrive at the fastest
        // rate and feed the block after the when. If sensorManager is still null, the ?. calls
        // register nothing.
        if (mPreference.isGyroscopeAvailable && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sensorManager?.registerListener(this, sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME)
        } else {
            sensorManager?.registerListener(this, sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST)
            sensorManager?.registerListener(this, sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST)
        }

        val near = 0.5f
        Matrix.frustumM(projectionMatrix, 0, -0.5625f, 0.5625f, -1.0f, 1.0f, near, 1000.0f)
        // perspectiveM uses a 59° vertical field of view, a width-to-height ratio of 0.5625, and
        // clip planes at 0.5 and 1000.
        Matrix.perspectiveM(projectionMatrix, 0, 59.0f, 0.5625f, near, 1000.0f)
    }

    private fun initArLayout() {
        mArLayout = CursorOverlayView(this.applicationContext, 1)
        val arContainer = findViewById<RelativeLayout>(R.id.ar_container)
        // If the container is absent, the overlay is created but never attached, so nothing is
        // drawn.
        arContainer?.addView(mArLayout)
    }

    private fun startCamera() {
        val cameraPreview = findViewById<CameraPreview>(R.id.custom_camera_pro)
        cameraPreview?.configureHolder()
    }

    /**
     * The camera and the icon are set up at once, while sensor listening waits for the delayed
     * post.
     */
    override fun onResume() {
        super.onResume()
        startCamera()
        // Registration waits 500 ms after resume. onPause drops a registration still waiting and
        // unregisters every sensor this activity listens to.
        handler.postDelayed({
            registerSensors()
        }, 500)
        initPointer()
    }

    override fun onPause() {
        super.onPause()
        // A null token removes every pending callback on this handler, including a registration
        // that has not run yet.
        handler.removeCallbacksAndMessages(null)
        sensorManager?.unregisterListener(this)
    }


}
