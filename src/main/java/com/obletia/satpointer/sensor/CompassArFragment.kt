/*
 * Shows satellites over the live camera image: it reads the device orientation from sensors and
 * turns it into azimuth, elevation and a screen rotation. It passes these, with a combined
 * projection-rotation matrix, to a SatelliteOverlayView that places compass labels, an optional
 * horizon line and satellite markers. onViewCreated builds the overlay and opens Realm and
 * preferences. onResume starts the camera preview, rebuilds the overlay from Realm and registers
 * sensors after a delay; onPause and onDetach unregister them, and onDestroyView closes Realm.
 * Each sensor event updates shared angle fields and starts an OrientationTask, which computes the
 * rotation in the background and lays out the overlay and labels on the main thread.
 */
package com.obletia.satpointer.sensor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.opengl.Matrix
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.obletia.satpointer.MyApplication
import com.obletia.satpointer.R
import com.obletia.satpointer.activities.InAppPurchaseActivity
import com.obletia.satpointer.ar.SatelliteOverlayView
import com.obletia.satpointer.base.BaseFragment
import com.obletia.satpointer.model.Satellite
import com.obletia.satpointer.satellite.HorizonLineView
import com.obletia.satpointer.satellite.SatelliteLabelView
import com.obletia.satpointer.satellite.SatelliteMarkerView
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.CameraPreview
import com.obletia.satpointer.utils.GeoUtils
import com.obletia.satpointer.utils.SessionState

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import java.text.NumberFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Locale

import kotlin.math.absoluteValue
import kotlin.math.atan2

/**
 * The fragment is its own SensorEventListener, so this one instance receives every registered
 * sensor type and onSensorChanged routes each event by its type.
 */
class CompassArFragment : BaseFragment(), SensorEventListener {

    companion object {
        /**
         * Static, so it outlives the fragment instance; setupArElements reassigns it for each
         * marker, leaving it pointing at the last marker added.
         */
        lateinit var mSatelliteView: SatelliteMarkerView
        /**
         * Static overlay shared through the companion; initArLayout replaces it each time the view
         * is created, and OrientationTask lays it out on every sensor event.
         */
        lateinit var mArLayout: SatelliteOverlayView

        fun newInstance(): CompassArFragment {
            return CompassArFragment()
        }

        private const val CAMERA_REQUEST_CODE = 100
    }

    /**
     * Screen rotation in degrees, computed by OrientationTask from gravityX and gravityY; it ends
     * up in (-180, 180].
     */
    var pointerDegrees: Int = 0
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private var numberFormat: NumberFormat? = null
    /**
     * Horizontal and vertical gravity components, taken from the gravity sensor or the smoothed
     * accelerometer, which calculateRotation turns into the screen rotation.
     */
    private var gravityX = 0.0
    private var gravityY = 0.0
    /**
     * Looked up 500 ms after the view is created and null until then, which is why onPause and
     * onDetach use safe calls.
     */
    private var sensorManager: SensorManager? = null
    /**
     * Carries the delayed registerSensors call so that onPause can cancel it with
     * removeCallbacksAndMessages.
     */
    private val handler = Handler()
    /**
     * Compass heading of the camera direction in degrees, normalised to the 0 to 360 range.
     */
    var azimuthDegrees = 0.0
        private set
    /**
     * Camera angle above the horizon in degrees, the negated pitch from
     * SensorManager.getOrientation.
     */
    var elevationDegrees = 0.0
    /**
     * List built by loadSatellites; its indices are shared by the marker views and
     * SessionState.bestSatelliteIndex.
     */
    private lateinit var ordered: List<out Satellite>
    private lateinit var realm: Realm
    /**
     * Live query results that each loadSatellites call replaces; they belong to realm and cannot
     * be used once onDestroyView closes it.
     */
    private lateinit var allSatellites: RealmResults<Satellite>
    private lateinit var visibleSatellites: RealmResults<Satellite>
    private lateinit var invisibleSatellites: RealmResults<Satellite>
    private var settings: AppPreferences? = null
    private lateinit var mHorizonPainting: HorizonLineView
    /**
     * Eight labels 45 degrees apart, starting at north, so the label at index i sits at azimuth i
     * * 45.
     */
    private var directionNames = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    var rotationDegrees: Int = 0
    /**
     * Rounded angles last written to the labels; the starting value 0.0 matches the 0 that
     * initArLayout shows.
     */
    var lastAzimuth: Double? = 0.0
    var lastElevation: Double? = 0.0
    private var azimuthText = StringBuilder(0)
    private var elevationText = StringBuilder(0)
    private var orientationAngles = FloatArray(3)
    /**
     * These are 4x4 matrices in column-major layout, as android.opengl.Matrix expects; with 16
     * elements, SensorManager also fills a 4x4 rotation matrix.
     */
    private var rotationMatrix = FloatArray(16)
    private var projectionMatrix = FloatArray(16)

    /**
     * Projection times device rotation, recomputed on each orientation event and passed to the
     * overlay's layout calls.
     */
    var resultMatrix = FloatArray(16)
        private set
    private var remappedMatrix = FloatArray(16)
    /**
     * Smoothed magnetometer and accelerometer readings used by the fallback orientation path.
     */
    private var geomagneticValues: FloatArray? = FloatArray(3)
    private var gravityValues: FloatArray? = FloatArray(3)

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    /**
     * Sets up the overlay, Realm, preferences, ads, the purchase banner and the permission buttons
     * once per view; the work that must repeat is left to onResume.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initArLayout()

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context!!)

        numberFormat = NumberFormat.getInstance(Locale.ENGLISH)

        numberFormat!!.minimumFractionDigits = 2

        numberFormat!!.maximumFractionDigits = 2


        // Posted on a separate Handler from the field, so onPause's removeCallbacksAndMessages
        // does not cancel this lookup; registerSensors later depends on it having run.
        Handler().postDelayed({
            sensorManager = MyApplication.context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        }, 500)


        // Opened here and closed in onDestroyView, so it matches the lifetime of the view.
        realm = Realm.getDefaultInstance()
        settings = AppPreferences(context)

        // Premium users get no ad request, and the ad view is hidden.
        if (!settings!!.isPremium) {
            loadAds()
        } else {
            val layout: AdView? = this.view?.findViewById(R.id.adView)
            layout?.visibility = View.GONE
        }

        val hide: ImageView? = this.view?.findViewById(R.id.hide_inapp_purchase)
        hide?.setOnClickListener(View.OnClickListener {
            val layout: RelativeLayout? = this.view?.findViewById(R.id.inapp_purchase)
            layout?.visibility = View.GONE
        })

        val iapHide: ImageView? = this.view?.findViewById(R.id.hide_inapp_purchase)
        iapHide?.setOnClickListener(View.OnClickListener {
            val layout: RelativeLayout? = this.view?.findViewById(R.id.inapp_purchase)
            layout?.visibility = View.GONE
        })

        val iapLayout: RelativeLayout? = this.view?.findViewById(R.id.inapp_purchase)
        // Tapping the banner opens the purchase screen and tags the request with the source
        // arlayout.
        iapLayout?.setOnClickListener(View.OnClickListener {
            val intent = Intent(context, InAppPurchaseActivity::class.java)
            intent.putExtra("source", "arlayout")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        })

        val grantPermissionButton: Button? =
                this.view?.findViewById(R.id.grant_permission_button)
        // Opens the app's system settings page; when the user returns, onActivityResult checks
        // request code 102.
        grantPermissionButton!!.setOnClickListener(View.OnClickListener {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", activity!!.packageName, null)
            startActivityForResult(intent, 102)
        })

        // The permission is requested only when it is denied; the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
        }


        val analyticsBundle = Bundle()
        analyticsBundle.putString("ArViewOpened", "true")
        mFirebaseAnalytics.logEvent("select_content", analyticsBundle)
    }

    override fun getLayoutId(): Int = R.layout.fragment_arlayout

    /**
     * Clears the container padding, initialises the Mobile Ads SDK and loads one banner; the
     * purchase banner becomes visible only after an ad has loaded.
     */
    private fun loadAds() {
        val adsContainerLayout: LinearLayout? = view?.findViewById(R.id.adscontainer)
        adsContainerLayout!!.setPadding(0, 0, 0, 0)
        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000")
        val adRequest = AdRequest.Builder()
                .build()
        val ads: AdView? = view?.findViewById(R.id.adView)
        ads?.loadAd(adRequest)

        val adView: AdView? = view?.findViewById(R.id.adView)
        adView?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                val iapLayout: RelativeLayout? = view?.findViewById(R.id.inapp_purchase)
                iapLayout?.visibility = View.VISIBLE
            }

            override fun onAdLeftApplication() {

            }

            override fun onAdClosed() {

            }

            override fun onAdOpened() {

            }

            override fun onAdFailedToLoad(errorCode: Int) {

            }

        }
    }
    /**
     * Rebuilds the overlay from scratch on every resume, so changes to the horizon or favourites
     * setting take effect each time the fragment returns.
     */
    private fun setupArElements() {
        mArLayout.clearViews()

        for (i in directionNames.indices) {
            val label = SatelliteLabelView(context!!)
            label.name = directionNames[i]
            // This places N at 0, E at 90, S at 180 and W at 270 degrees.
            label.azimuth = (i * 45).toFloat()
            mArLayout.addDirectionView(label)
        }

        if (settings!!.isHorizonVisible) {
            mHorizonPainting = HorizonLineView(MyApplication.context!!)
            mArLayout.setHorizonView(mHorizonPainting)
        }

        ordered = loadSatellites(settings!!.isOnlyFavorites)

        // Collections.max throws on an empty collection, so the best satellite is looked for only
        // when the list has entries.
        if (ordered.isNotEmpty()) updateHighlightedIndex(ordered)

        var i = 0
        for (satellite in ordered) {
            // Marker indices follow the order of ordered, which keeps them aligned with the index
            // that updateHighlightedIndex stores.
            mSatelliteView = SatelliteMarkerView(MyApplication.context!!, i++, satellite.azimuth, satellite.elevation, satellite.longitude, satellite.name, settings!!.satelliteDisplayLabel)
            mArLayout.addSatelliteView(mSatelliteView)
        }

    }

    override fun onResume() {
        super.onResume()
        // Hides the permission prompt once the camera permission is granted, for example after the
        // user returns from settings.
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (view?.findViewById<RelativeLayout>(R.id.grant_permission_layout) != null) {
                val layout: RelativeLayout? = view?.findViewById(R.id.grant_permission_layout)
                if (layout!!.visibility == View.VISIBLE) {
                    view?.findViewById<RelativeLayout>(R.id.grant_permission_layout)!!.visibility = View.GONE
                }
            }
        }

        startCamera()

        // The camera preview is configured just above, and registerSensors then reads its
        // projection matrix. onPause drops the registration while it still waits.
        handler.postDelayed({
            registerSensors()
        }, 500)

        val latitude: TextView? = view?.findViewById(R.id.latitude_label)
        latitude!!.text = GeoUtils.formatLatitude(settings!!.latitude)
        val longitude: TextView? = view?.findViewById(R.id.longitude_label)
        longitude!!.text = GeoUtils.formatLongitude(settings!!.longitude)

        // Runs on every resume, so the markers reflect the current Realm data and settings.
        setupArElements()
        if (this.settings != null) {
            if (this.settings!!.isPremium) {
                val layout: LinearLayout? = view?.findViewById(R.id.adscontainer)
                layout!!.visibility = View.GONE
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Stops the preview that startCamera configured in onResume.
        val cameraPreview: CameraPreview? = view?.findViewById(R.id.custom_camera)
        cameraPreview!!.stopPreview()
        // The sensors registered in onResume stop until the next resume.
        handler.removeCallbacksAndMessages(null)
        sensorManager?.unregisterListener(this)
    }

    /**
     * Must run before anything touches mArLayout; it replaces the companion's overlay with one
     * built on this view's context and sets both labels to 0.
     */
    private fun initArLayout() {
        mArLayout = SatelliteOverlayView(context!!)
        val arContainer: RelativeLayout? = view?.findViewById(R.id.ar_container)
        arContainer?.addView(mArLayout)

        val az: TextView? = view?.findViewById(R.id.azimuth_label)
        az?.text = resources.getString(R.string.azimuth_0f, 0.0)

        val el: TextView? = view?.findViewById(R.id.elevation_label)
        el?.text = resources.getString(R.string.elevation_0f, 0.0)
    }

    /**
     * Configures the preview surface; registerSensors reads the preview's projection matrix
     * afterwards.
     */
    private fun startCamera() {
        val cameraPreview: CameraPreview? = view?.findViewById(R.id.custom_camera)
        cameraPreview!!.configureHolder()
    }

    override fun onDetach() {
        super.onDetach()

        if (sensorManager != null) {
            // Listeners registered in onResume are also removed here, where MainActivity leaves
            // this fragment for another tab.
            sensorManager!!.unregisterListener(this)
        }
    }

    /**
     * Stores the reading for the event's sensor, then derives azimuth and elevation from the
     * rotation vector, or from the accelerometer and magnetometer pair for any other sensor type,
     * and starts one OrientationTask.
     */
    override fun onSensorChanged(sensorEvent: SensorEvent) {
        if (sensorEvent.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // Cloning keeps the stored reading independent of the event's array; GeoUtils.smooth
            // combines it with the previous reading.
            gravityValues = GeoUtils.smooth(sensorEvent.values.clone(), gravityValues)
            gravityX = gravityValues!![0].toDouble()
            gravityY = gravityValues!![1].toDouble()
        }

        if (sensorEvent.sensor.type == Sensor.TYPE_MAGNETIC_FIELD)
            geomagneticValues = GeoUtils.smooth(sensorEvent.values.clone(), geomagneticValues)

        // Gravity readings are used unsmoothed, and here only for the screen rotation.
        if (sensorEvent.sensor.type == Sensor.TYPE_GRAVITY) {
            gravityX = sensorEvent.values[0].toDouble()
            gravityY = sensorEvent.values[1].toDouble()
        }

        if (sensorEvent.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            orientationAngles = sensorEvent.values.clone()
            // With a 16-element array, this fills a 4x4 rotation matrix from the rotation vector.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, orientationAngles)
            // resultMatrix = projectionMatrix × rotationMatrix, the same matrix later used to lay
            // out the overlay.
            Matrix.multiplyMM(resultMatrix, 0, projectionMatrix, 0, rotationMatrix, 0)


            // Mapping X to X and Y to minus Z makes the view out of the back of an upright device
            // the reference direction, so azimuth and pitch describe where the camera points.
            SensorManager.remapCoordinateSystem(resultMatrix, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, remappedMatrix)


            // Overwrites orientationAngles with azimuth, pitch and roll in radians.
            SensorManager.getOrientation(remappedMatrix, orientationAngles)
            azimuthDegrees = Math.toDegrees(orientationAngles[0].toDouble())
            // Maps headings in (-180, 180] to 0 to 360; for example, -90 becomes 270.
            azimuthDegrees = (azimuthDegrees + 360) % 360

            // Negated so that tilting the camera upward gives a positive elevation.
            elevationDegrees = -Math.toDegrees(orientationAngles[1].toDouble())

            // The return keeps the fallback below from overwriting these angles.
            OrientationTask().execute()
            return
        }


        // Fallback: orientation from accelerometer and magnetometer readings
        if (gravityValues != null && geomagneticValues != null) {
            // Builds the rotation from the latest gravity and magnetic readings, then follows the
            // same projection, remap and orientation steps as the rotation-vector path.
            SensorManager.getRotationMatrix(
                    rotationMatrix,
                    null,
                    gravityValues,
                    geomagneticValues)
            Matrix.multiplyMM(resultMatrix, 0, projectionMatrix, 0, rotationMatrix, 0)

            SensorManager.remapCoordinateSystem(resultMatrix, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, remappedMatrix)

            SensorManager.getOrientation(remappedMatrix, orientationAngles)
            // Negative headings get 360 added, so -30 becomes 330.
            azimuthDegrees = Math.toDegrees(orientationAngles[0].toDouble()).toFloat().toDouble()
            if (azimuthDegrees < 0) {
                azimuthDegrees += 360
            }
            elevationDegrees = -Math.toDegrees(orientationAngles[1].toDouble())


        }

        OrientationTask().execute()
    }

    /**
     * Registers the rotation vector with gravity when the gyroscope preference is set, and
     * otherwise the accelerometer with the magnetometer, each at SENSOR_DELAY_GAME. It assumes
     * that the lookup posted in onViewCreated has already assigned sensorManager.
     */
    fun registerSensors() {
        if (settings!!.isGyroscopeAvailable) {
            sensorManager!!.registerListener(
                    this,
                    sensorManager!!.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                    SensorManager.SENSOR_DELAY_GAME)
            sensorManager!!.registerListener(
                    this,
                    sensorManager!!.getDefaultSensor(Sensor.TYPE_GRAVITY),
                    SensorManager.SENSOR_DELAY_GAME)
        } else {
            sensorManager!!.registerListener(
                    this,
                    sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME)
            sensorManager!!.registerListener(
                    this,
                    sensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_GAME)
        }

        // Takes the projection matrix from the camera preview configured in onResume; before this,
        // orientation events use the matrix the field started with.
        if (view?.findViewById<CameraPreview>(R.id.custom_camera) != null) {
            val cameraPreview: CameraPreview? = view?.findViewById(R.id.custom_camera)
            projectionMatrix = cameraPreview!!.projectionMatrix
        }
    }

    /**
     * Returns satellites sorted by longitude without those below 5 degrees elevation, starting
     * after the last low one and wrapping around. For example, with longitudes A to F where only B
     * and D are low, the result is E, F, A; C, which lies between the two low ones, is not
     * included. An empty table gives an empty list and no low satellites give the whole sorted
     * list. If the last satellite is low, the visible query is returned.
     */
    @Synchronized
    fun loadSatellites(isFavorite: Boolean): List<Satellite> {
        if (isFavorite) {
            allSatellites = realm.where(Satellite::class.java).equalTo("isFavorite", true).sort("longitude", Sort.ASCENDING).findAll()

            visibleSatellites = realm.where(Satellite::class.java).equalTo("isFavorite", true).greaterThanOrEqualTo("elevation", 5.0f).sort("longitude", Sort.ASCENDING).findAll()

            invisibleSatellites = realm.where(Satellite::class.java).equalTo("isFavorite", true).lessThan("elevation", 5.0f).sort("longitude", Sort.ASCENDING).findAll()

        } else {
            allSatellites = realm.where(Satellite::class.java).sort("longitude", Sort.ASCENDING).findAll()

            visibleSatellites = realm.where(Satellite::class.java).greaterThanOrEqualTo("elevation", 5.0f).sort("longitude", Sort.ASCENDING).findAll()

            invisibleSatellites = realm.where(Satellite::class.java).lessThan("elevation", 5.0f).sort("longitude", Sort.ASCENDING).findAll()
        }

        val result = ArrayList<Satellite>()
        if (allSatellites.size == 0) return emptyList()
        if (invisibleSatellites.size == 0) return allSatellites
        if (invisibleSatellites.last()?.id == allSatellites.last()?.id) return visibleSatellites
        // The positions of the first and last low satellites in the full longitude order bound the
        // range that is skipped.
        val lastInvisibleIndex = allSatellites.indexOf(invisibleSatellites.last())
        val firstInvisibleIndex = allSatellites.indexOf(invisibleSatellites.first())

        for (i in lastInvisibleIndex + 1..allSatellites.size - 1) {
            result.add(allSatellites[i]!!)
        }
        for (i in 0 until firstInvisibleIndex) {
            result.add(allSatellites[i]!!)
        }
        return result
    }

    /**
     * Stores the best satellite's index within the given list in SessionState and also returns
     * that index.
     */
    private fun updateHighlightedIndex(sortedSatellites: List<Satellite>): Int {
        // findBestSatellite runs twice, so SessionState.bestSatelliteElevation is written twice
        // with the same value.
        SessionState.instance?.bestSatelliteIndex = sortedSatellites.indexOf(findBestSatellite(sortedSatellites))
        return sortedSatellites.indexOf(findBestSatellite(sortedSatellites))
    }

    /**
     * Picks the maximum under AngleComparator and, as a side effect, records its elevation in
     * SessionState.
     */
    private fun findBestSatellite(satellites: List<Satellite>): Satellite {
        val bestSatellite = Collections.max(satellites, AngleComparator())
        SessionState.instance?.bestSatelliteElevation = bestSatellite.elevation

        return bestSatellite
    }

    /**
     * calculateRotation runs on a background thread. updateLabels runs in onPostExecute on the main
     * thread, which is where the views may be touched. One task is started per sensor event.
     */
    inner class OrientationTask : AsyncTask<Array<Int>?, Void, Long?>() {
        override fun doInBackground(vararg params: Array<Int>?): Long? {
            calculateRotation()
            return null
        }

        override fun onPostExecute(result: Long?) {
            updateLabels()
        }

        private fun calculateRotation() {
            // atan2 returns [-π, π]. Adding 2π shifts that to [π, 3π], so rotationDegrees is in
            // [180, 540] and never 0 for the modulo below. For example, x = 0 and y = 9.81 gives
            // 450, so pointerDegrees = 90. Input 270 gives -(360 % 270) = -90.
            rotationDegrees = Math.toDegrees(atan2(gravityY, gravityX) + 2 * Math.PI).absoluteValue.toInt()
            pointerDegrees = if (rotationDegrees > 360) (rotationDegrees % 360) else ((360 % rotationDegrees) * (-1))
        }

        /**
         * Runs on the main thread for each task and lays out the overlay with the latest shared
         * angles and matrix, even when the labels stay the same.
         */
        private fun updateLabels() {
            super.onPostExecute(null)
            // With pointerDegrees 90 the first angle is 0, and with 0 it is 90.
            mArLayout.setOrientation((pointerDegrees - 90) * -1f, azimuthDegrees.toFloat(), elevationDegrees.toFloat())
            mArLayout.layoutSatellites(resultMatrix)
            if (settings!!.isHorizonVisible)
                mArLayout.layoutHorizon(resultMatrix, Math.toRadians(azimuthDegrees).toFloat())



            mArLayout.layoutDirections(resultMatrix)

            // The labels change only when a rounded angle changes; 12.4 and 12.3 both round to 12,
            // so the text update is skipped.
            if (Math.rint(azimuthDegrees) == lastAzimuth && Math.rint(elevationDegrees) == lastElevation) {
                return
            }

            val az: TextView? = view?.findViewById(R.id.azimuth_label)
            az?.text = resources.getString(R.string.azimuth_0f, azimuthDegrees)

            // Show an undefined elevation as -90
            if (java.lang.Double.valueOf(elevationDegrees).equals(Double.NaN)) {
                elevationDegrees = -90.0
            }
            val el: TextView? = view?.findViewById(R.id.elevation_label)
            el?.text = resources.getString(R.string.elevation_0f, elevationDegrees)

            lastAzimuth = Math.rint(azimuthDegrees)
            lastElevation = Math.rint(elevationDegrees)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /**
     * After a grant, the fragment is detached and reattached so that its view, camera and sensors
     * are set up again. After a denial, a false rationale answer shows the settings prompt;
     * otherwise the permission is requested again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_REQUEST_CODE && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val transaction = fragmentManager!!.beginTransaction()
                transaction.detach(this).attach(this).commit()
            } else {
                if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    val grantPermissionLayout: RelativeLayout? = view?.findViewById(R.id.grant_permission_layout)
                    grantPermissionLayout!!.visibility = View.VISIBLE
                } else {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
                }
            }
        }
    }

    /**
     * Request 102 is the return from app settings: the permission is requested again if it is
     * still denied, and otherwise the prompt is hidden.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            102 -> {
                if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
                } else {
                    val grantPermissionLayout: RelativeLayout? = view?.findViewById(R.id.grant_permission_layout)
                    grantPermissionLayout!!.visibility = View.GONE
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closing here invalidates the RealmResults fields; setupArElements queries them again for
        // the next view.
        realm.close()
    }

    /**
     * Leaves outState empty; the screen is rebuilt from preferences and Realm when it is created
     * and resumed.
     */
    override fun onSaveInstanceState(outState: Bundle) {

    }
}
