/*
 * Robolectric tests of the AR sky view that MainActivity shows, driven through AppPreferences, a
 * Realm of satellites and simulated sensor events. setUp fixes the observer at Paris, grants the
 * camera and runs async tasks inline. store writes satellites with their angles computed for the
 * current preference location, and openArView builds the activity and hands the camera preview its
 * surface. The tests then send rotation, gravity or accelerometer and magnetometer readings and
 * check the angle labels and the positions of the marker, direction and horizon views held by
 * CompassArFragment.mArLayout. Others cover pausing, favourites, labels, camera permission and
 * ads.
 */
package com.obletia.satpointer

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Insets
import android.graphics.PixelFormat
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.obletia.satpointer.activities.InAppPurchaseActivity
import com.obletia.satpointer.activities.MainActivity
import com.obletia.satpointer.model.Satellite
import com.obletia.satpointer.satellite.SatelliteMarkerView
import com.obletia.satpointer.sensor.CompassArFragment
import com.obletia.satpointer.utils.CameraPreview
import com.obletia.satpointer.utils.GeoUtils
import com.obletia.satpointer.utils.SessionState
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPausedAsyncTask
import kotlin.math.cos
import kotlin.math.sin

/** The AR sky view of MainActivity, in Paris, fed with sensor readings and camera callbacks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ArViewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = preferences()
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * The next satellite id. JUnit makes a new instance per test, so ids start at 0 in each test
     * and rise across store calls within it.
     */
    private var ids = 0

    @Before
    fun setUp() {
        prefs.isCompassAvailable = true
        prefs.latitude = 48.85f
        prefs.longitude = 2.35f
        prefs.markLocationSet()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
        addSensors()
        // A device camera reports its view angle; the fake one is given it.
        Camera.open().apply { parameters.set("horizontal-view-angle", "60"); release() }
    }

    /**
     * Angles are computed before copyToRealm from the preference location at the time of the call,
     * so a test that moves the observer must do so before storing. Returns the managed copies in
     * argument order, which lets a test destructure the first one, as val (astra) does.
     */
    private fun store(vararg satellites: Pair<String, Float>, favorite: Boolean = false): List<Satellite> {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        val stored = satellites.map { (name, longitude) ->
            realm.copyToRealm(Satellite(ids++, name, longitude).apply {
                calculateAzimuth(prefs.latitude, prefs.longitude, longitude)
                calculateElevation(prefs.latitude, prefs.longitude, longitude)
                setFavorite(favorite)
            })
        }
        realm.commitTransaction()
        return stored
    }

    private lateinit var preview: CameraPreview
    private lateinit var main: ActivityController<MainActivity>

    /** Opens the main screen below a device's status bar and gives its camera preview a surface of its size, then waits for the sensors. */
    private fun openArView(): CompassArFragment {
        // setup() takes the activity through create, start and resume into view; the status bar
        // inset is applied afterwards, and assertCentred later expects the preview laid out below
        // it.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        activity.window.decorView.dispatchApplyWindowInsets(WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, GeoUtils.getStatusBarHeight(), 0, 0)).build())
        idle(100)
        val fragment = activity.supportFragmentManager.fragments.single() as CompassArFragment
        preview = fragment.view!!.findViewById(R.id.custom_camera)
        val holder = shadowOf(preview).fakeSurfaceHolder
        for (callback in holder.callbacks.toList()) {
            callback.surfaceCreated(holder)
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, preview.width, preview.height)
        }
        idle(500)
        return fragment
    }

    /** The rotation vector and gravity of a device held upright whose back camera points at (azimuth, elevation). */
    private fun pointWithGyroscope(azimuth: Float, elevation: Float) {
        // The rotation vector is the quaternion (x, y, z, w) of a turn of 90 + elevation degrees
        // about the device x axis, followed by a turn of minus the azimuth about the vertical.
        // Example: azimuth 0 and elevation 0 give a = 0 and b = 45°, so (0.707, 0, 0, 0.707),
        // which stands the device upright with its back facing north.
        val a = Math.toRadians(-azimuth.toDouble()) / 2
        val b = Math.toRadians(90.0 + elevation) / 2
        send(Sensor.TYPE_ROTATION_VECTOR, (cos(a) * sin(b)).toFloat(), (sin(a) * sin(b)).toFloat(), (sin(a) * cos(b)).toFloat(), (cos(a) * cos(b)).toFloat())
        // Gravity for the same pose: upright at elevation 0 it is (0, 9.81, 0) along device y, and
        // tilting the camera up by e moves part of it onto negative z.
        val e = Math.toRadians(elevation.toDouble())
        send(Sensor.TYPE_GRAVITY, 0f, 9.81f * cos(e).toFloat(), -9.81f * sin(e).toFloat())
    }

    /**
     * Labels can carry more than the name, as "Hispasat - 30.0° W" does in the favourites test, so
     * the match is by prefix; single() fails on none or several.
     */
    private fun marker(name: String) = CompassArFragment.mArLayout.satelliteViews!!.single { label(it).startsWith(name) }

    private fun label(view: SatelliteMarkerView) =
            SatelliteMarkerView::class.java.getDeclaredField("name").apply { isAccessible = true }.get(view) as String

    private fun onScreen(view: SatelliteMarkerView) = view.visible && view.x in 0f..GeoUtils.screenWidth.toFloat() && view.y in 0f..GeoUtils.screenHeight.toFloat()

    private fun text(fragment: CompassArFragment, id: Int) = fragment.view!!.findViewById<TextView>(id).text.toString()

    private fun assertShows(fragment: CompassArFragment, azimuth: Float, elevation: Float) {
        assertEquals(app.getString(R.string.azimuth_0f, azimuth.toDouble()), text(fragment, R.id.azimuth_label))
        assertEquals(app.getString(R.string.elevation_0f, elevation.toDouble()), text(fragment, R.id.elevation_label))
    }

    /** At the middle of the camera preview, which spans the screen below the status bar. */
    private fun assertCentred(x: Float, y: Float) {
        // Checks first that the preview fills the screen below the status bar inset applied in
        // openArView; x and y must then be within 2 pixels of its centre.
        assertEquals(GeoUtils.screenHeight - GeoUtils.getStatusBarHeight(), preview.height)
        assertEquals(preview.width / 2f, x, 2f)
        assertEquals(preview.height / 2f, y, 2f)
    }

    @Test
    fun pointingAtASatellitePutsItsMarkerInTheMiddleAndShowsTheAngles() {
        // From Paris, AsiaSat at 100° E lies about 98° of longitude away, which puts it under the
        // horizon, so only Hispasat and Astra 1 get markers, listed west to east.
        val (astra) = store("Astra 1" to 19.2f, "Hispasat" to -30f, "AsiaSat" to 100f)
        prefs.isGyroscopeAvailable = true
        val fragment = openArView()
        // With the gyroscope flag on, the fragment listens to rotation vector and gravity and not
        // to the accelerometer.
        assertTrue(shadowOf(sensors).hasListener(fragment, sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)))
        assertTrue(shadowOf(sensors).hasListener(fragment, sensors.getDefaultSensor(Sensor.TYPE_GRAVITY)))
        assertFalse(shadowOf(sensors).hasListener(fragment, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)))

        pointWithGyroscope(astra.azimuth, astra.elevation)

        assertShows(fragment, astra.azimuth, astra.elevation)
        val layout = CompassArFragment.mArLayout
        assertEquals(listOf("Hispasat", "Astra 1"), layout.satelliteViews!!.map { label(it) })
        assertTrue(onScreen(marker("Astra 1")))
        assertCentred(marker("Astra 1").x, marker("Astra 1").y)
        assertFalse(onScreen(marker("Hispasat")))
        assertEquals(listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW"), layout.directionViews.map { it.name })
        assertEquals(GeoUtils.formatLatitude(48.85f), text(fragment, R.id.latitude_label))
        assertEquals(GeoUtils.formatLongitude(2.35f), text(fragment, R.id.longitude_label))

        // Due west at the horizon: Astra 1 leaves the screen, and the W direction label and the
        // horizon line sit at the centre.
        pointWithGyroscope(270f, 0f)

        assertShows(fragment, 270f, 0f)
        assertFalse(onScreen(marker("Astra 1")))
        val west = layout.directionViews.single { it.name == "W" }
        assertCentred(west.x, west.y)
        assertCentred(layout.horizonView!!.x, layout.horizonView!!.y)

        // Gravity of a device turned 30° clockwise: the labels turn back to stay level.
        send(Sensor.TYPE_GRAVITY, -9.81f * sin(Math.PI / 6).toFloat(), 9.81f * cos(Math.PI / 6).toFloat(), 0f)
        layout.draw(Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        // sin 30° and cos 30° give gravity (-4.905, 8.496, 0), and the W label's tilt must come
        // out near -30° after the layout is drawn.
        assertEquals(-30f, west.tilt, 1f)
    }

    @Test
    fun withoutAGyroscopeTheAccelerometerAndMagnetometerTurnTheView() {
        val (astra) = store("Astra 1" to 19.2f, "Hot Bird" to 13f)
        prefs.isGyroscopeAvailable = false
        val fragment = openArView()
        assertFalse(shadowOf(sensors).hasListener(fragment, sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)))

        // The device axes in the world (east, north, up); the sensors read gravity and the field in them.
        val a = Math.toRadians(astra.azimuth.toDouble())
        val e = Math.toRadians(astra.elevation.toDouble())
        // Rows are the device x, y and z axes in world coordinates; at azimuth 0 and elevation 0
        // they are east, up and south, matching the upright pose of pointWithGyroscope.
        val axes = listOf(doubleArrayOf(cos(a), -sin(a), 0.0),
                doubleArrayOf(-sin(e) * sin(a), -sin(e) * cos(a), cos(e)),
                doubleArrayOf(-cos(e) * sin(a), -cos(e) * cos(a), -sin(e)))
        // Each component is the dot product of a device axis with the world vector, which
        // expresses that vector in device coordinates; gravity points up and the field north and
        // downward.
        fun reading(world: DoubleArray) = axes.map { axis -> axis.indices.sumOf { axis[it] * world[it] }.toFloat() }.toFloatArray()
        repeat(10) {
            send(Sensor.TYPE_ACCELEROMETER, *reading(doubleArrayOf(0.0, 0.0, 9.81)))
            send(Sensor.TYPE_MAGNETIC_FIELD, *reading(doubleArrayOf(0.0, 20.0, -40.0)))
        }

        assertShows(fragment, astra.azimuth, astra.elevation)
        assertCentred(marker("Astra 1").x, marker("Astra 1").y)
        assertTrue(onScreen(marker("Hot Bird")))
    }

    @Test
    fun aPausedViewListensToNoSensorUntilItResumes() {
        val fragment = openArView()
        main.pause()
        assertFalse(shadowOf(sensors).hasListener(fragment))
        // Resume followed at once by a pause, then waited out: no sensor registration may outlive
        // the pause.
        main.resume().pause()
        idle(500)
        assertFalse(shadowOf(sensors).hasListener(fragment))
        main.resume()
        idle(500)
        assertTrue(shadowOf(sensors).hasListener(fragment))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aMarkerLeavesTheCanvasAsItFoundIt() {
        store("Astra 1" to 19.2f)
        openArView()
        val canvas = Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        marker("Astra 1").draw(canvas)
        // Native graphics give the Canvas a real save stack and matrix; a save count of 1 and an
        // identity matrix after draw mean every save was restored and no transform was left
        // behind.
        assertTrue(canvas.saveCount == 1 && canvas.matrix.isIdentity)
    }

    @Test
    fun onlyFavouritesAreMarkedWithTheChosenLabel() {
        store("Astra 1" to 19.2f)
        store("Hispasat" to -30f, "Hot Bird" to 13f, favorite = true)
        prefs.isOnlyFavorites = true
        // Display label 2 shows the name and longitude together; Astra 1 is not a favourite and
        // gets no marker.
        prefs.satelliteDisplayLabel = 2
        openArView()

        assertEquals(listOf("Hispasat - 30.0° W", "Hot Bird - 13.0° E"), CompassArFragment.mArLayout.satelliteViews!!.map { label(it) })
    }

    @Test
    fun horizonOffDrawsNoLine() {
        store("Astra 1" to 19.2f)
        prefs.isHorizonVisible = false
        prefs.satelliteDisplayLabel = 1
        prefs.isGyroscopeAvailable = true
        openArView()
        pointWithGyroscope(180f, 0f)

        assertNull(CompassArFragment.mArLayout.horizonView)
        assertEquals(listOf("19.2° E"), CompassArFragment.mArLayout.satelliteViews!!.map { label(it) })
    }

    @Test
    fun satellitesRunWestToEastAcrossTheDateLineAndTheHighestIsTheBest() {
        // Over the Pacific the visible arc runs from 150° E over the date line to 150° W.
        prefs.latitude = 40f
        prefs.longitude = 170f
        // From 170° E, v0 and v1 lie 15° and 40° east across the date line, and v5 and v6 lie 20°
        // west and 5° east. i2, i3 and i4 lie 110° to 170° away and stay under the horizon.
        store("v0" to -175f, "v1" to -150f, "i2" to -60f, "i3" to 0f, "i4" to 60f, "v5" to 150f, "v6" to 175f)
        openArView()

        val markers = CompassArFragment.mArLayout.satelliteViews!!
        assertEquals(listOf("v5", "v6", "v0", "v1"), markers.map { label(it) })
        val best = markers.maxByOrNull { it.inclination }!!
        // v6, only 5° of longitude from the observer, stands highest, and its index 1 and its
        // inclination are what SessionState keeps as the best.
        assertEquals("v6", label(best))
        assertEquals(1, SessionState.instance!!.bestSatelliteIndex)
        assertEquals(best.inclination, SessionState.instance!!.bestSatelliteElevation)
        // reverse is false only for v5, the one satellite west of the observer's longitude.
        assertEquals(listOf(false, true, true, true), markers.map { it.reverse })
    }

    /** Answers the system's permission screen, which the activity started for a result. */
    private fun answerCameraRequest(activity: Activity, result: Int) {
        // The request is the intent of the permission screen the activity started for a result.
        // The reply carries the platform's extras for permission names and results, with RESULT_OK
        // as that screen returns.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertEquals(listOf(Manifest.permission.CAMERA), names.toList())
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        idle()
    }

    @Test
    fun cameraRefusedForGoodShowsThePromptWhoseButtonOpensTheAppSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val fragment = openArView()
        val activity = fragment.requireActivity()
        // No rationale flag is set, so this denial counts as final and the fragment shows its
        // grant prompt.
        answerCameraRequest(activity, PackageManager.PERMISSION_DENIED)

        val prompt = fragment.view!!.findViewById<View>(R.id.grant_permission_layout)
        assertEquals(View.VISIBLE, prompt.visibility)
        fragment.view!!.findViewById<View>(R.id.grant_permission_button).performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        assertEquals("package:" + app.packageName, settings.intent.dataString)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The settings screen returns RESULT_CANCELED, so the hidden prompt follows from the
        // permission now granted, not from the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals(View.GONE, prompt.visibility)
    }

    @Test
    fun cameraGrantedAfterARationaleRefreshesTheView() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val fragment = openArView()
        val activity = fragment.requireActivity()
        // The rationale flag is set before the first denial; the second answerCameraRequest needs
        // another permission request started after that denial.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        answerCameraRequest(activity, PackageManager.PERMISSION_DENIED)
        val view = fragment.view

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        answerCameraRequest(activity, PackageManager.PERMISSION_GRANTED)

        // A grant rebuilds the fragment's view, so the old view object must differ from the new
        // one, whose prompt is hidden.
        assertNotSame(view, fragment.view)
        assertEquals(View.GONE, fragment.view!!.findViewById<View>(R.id.grant_permission_layout).visibility)
    }

    @Test
    fun aFreeUserGetsTheAdAndTheProBanner() {
        val fragment = openArView()
        val view = fragment.view!!
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.adscontainer).visibility)
        // The ad listener's onAdLoaded is called by hand, and only then is the pro banner checked.
        view.findViewById<AdView>(R.id.adView).adListener.onAdLoaded()
        val banner = view.findViewById<View>(R.id.inapp_purchase)
        assertEquals(View.VISIBLE, banner.visibility)

        banner.performClick()
        val purchase = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(InAppPurchaseActivity::class.java.name, purchase.component!!.className)
        assertEquals("arlayout", purchase.getStringExtra("source"))
        view.findViewById<View>(R.id.hide_inapp_purchase).performClick()
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun aPremiumUserSeesNoBanner() {
        prefs.isPremium = true
        val view = openArView().view!!
        assertEquals(View.GONE, view.findViewById<View>(R.id.adscontainer).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.inapp_purchase).visibility)
    }
}
