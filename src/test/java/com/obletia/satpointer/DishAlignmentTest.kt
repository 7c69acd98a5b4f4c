/*
 * Drives the dish-alignment screens under Robolectric for a premium user whose chosen satellite
 * has its azimuth, elevation and tilt worked out in setup and handed over through SessionState.
 * Each test opens a screen and feeds it sensor readings built by pose and inScreenPlane. It then
 * reads private widget fields by reflection, or draws a widget into a bitmap to see where it marks
 * the satellite. The pose helpers compose unit quaternions in x, y, z, w order, the layout the
 * rotation-vector sensor reports, so a heading, pitch and roll in degrees become the four values
 * send delivers. Setup has to run before any screen is built, because the screens read the
 * preferences and the session satellite when they start.
 */
package com.obletia.satpointer

import android.app.Activity
import android.graphics.Bitmap
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obletia.satpointer.activities.DishChooserActivity
import com.obletia.satpointer.activities.ProActivity
import com.obletia.satpointer.activities.ProActivityFlat
import com.obletia.satpointer.model.Satellite
import com.obletia.satpointer.sensor.InclinationFragment
import com.obletia.satpointer.sensor.LnbFragment
import com.obletia.satpointer.sensor.ProArFragment
import com.obletia.satpointer.sensor.ProAzimuthFragment
import com.obletia.satpointer.utils.CameraPreview
import com.obletia.satpointer.utils.SessionState
import com.obletia.satpointer.widgets.cpv.CompassView
import com.obletia.satpointer.widgets.cpv.CompassViewLNB
import com.obletia.satpointer.widgets.rlv.ProArHRLV
import com.obletia.satpointer.widgets.rlv.ProArVRLV
import com.obletia.satpointer.widgets.rlv.ProInclinationRLV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Dish alignment: a premium user in Berlin and the satellite the details screen chose. */
@RunWith(RobolectricTestRunner::class)
class DishAlignmentTest {
    /**
     * A getter rather than a stored value, so each use asks Robolectric for the application of the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Re-evaluated on every read, so writes in setup and in a test all go through whatever
     * preferences() returns at that moment.
     */
    private val prefs get() = preferences()
    /**
     * Its position of 19.2 is what the pro screens show as "19.2° E". Its angles stay unset until
     * setup computes them.
     */
    private val sat = Satellite(3, "Astra 1KR", 19.2f)

    @Before
    fun premiumUserWithAChosenSatellite() {
        prefs.isPremium = true
        prefs.latitude = 52.52f
        prefs.longitude = 13.4f
        // azimuth 172.71 and elevation 29.71: both round up
        sat.calculateAzimuth(52.52f, 13.4f, 19.2f)
        sat.calculateElevation(52.52f, 13.4f, 19.2f)
        sat.calculateTilt(52.52f, 13.4f, 19.2f)
        // The screens take the satellite from the session singleton. The !! makes setup fail
        // outright if that singleton is null.
        SessionState.instance!!.satellite = sat
        addSensors()
        // Runs every AsyncTask inline on the calling thread, so background work a screen starts
        // has finished by the time the test looks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
    }

    /**
     * Unit quaternion for a turn of degrees about axis 0, 1 or 2, with the sine of half the angle
     * in that slot and its cosine in slot 3. For axis 2 and 90° it gives 0, 0, 0.7071, 0.7071.
     */
    private fun quaternion(axis: Int, degrees: Double) =
        DoubleArray(4).also { it[axis] = sin(Math.toRadians(degrees) / 2); it[3] = cos(Math.toRadians(degrees) / 2) }

    /**
     * Hamilton product a·b with the scalar last. In a chain, the rightmost turn therefore acts
     * about the device's own axes, and swapping operands changes the result whenever the turns are
     * about different axes.
     */
    private fun times(a: DoubleArray, b: DoubleArray) = doubleArrayOf(
        a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
        a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
        a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
        a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2])

    /** Rotation vector of a phone held upright, its camera facing [heading] raised by [pitch], turned by [roll] about the camera axis. */
    private fun pose(heading: Double, pitch: Double, roll: Double = 0.0) =
        times(times(quaternion(2, -heading), quaternion(0, 90 + pitch)), quaternion(2, roll)).map { it.toFloat() }.toFloatArray()

    /** Gravity (or acceleration) with the phone's top turned [degrees] from the x axis in the screen plane. */
    private fun inScreenPlane(degrees: Double) =
        floatArrayOf((9.81 * cos(Math.toRadians(degrees))).toFloat(), (9.81 * sin(Math.toRadians(degrees))).toFloat(), 0f)

    /**
     * Reads a private field by reflection. getDeclaredField looks only at the view's own class, so
     * a field declared in a superclass throws NoSuchFieldException.
     */
    private fun field(view: Any, name: String): Any =
        view.javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(view)

    /**
     * Runs the pro screen through its full start and then idles 600, the same wait the
     * sensor-listener test needs before a screen is listening.
     */
    private fun openPro(): ProActivity = Robolectric.buildActivity(ProActivity::class.java).setup().get().also { idle(600) }

    /**
     * Switches tabs through the bottom bar as a user would. single throws unless exactly one
     * fragment is visible afterwards, so every call also checks that a tab hides the others.
     */
    private fun ProActivity.tab(id: Int): Fragment {
        findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id
        idle()
        return supportFragmentManager.fragments.single { it.isVisible }
    }

    /** The header and picture of the info popup. */
    private fun info(activity: Activity): Pair<String, Int> {
        // ShadowDialog keeps the most recently shown dialog, so this reads the popup the click
        // just opened.
        activity.findViewById<View>(R.id.info).performClick()
        val popup = ShadowDialog.getLatestDialog()
        return popup.findViewById<TextView>(R.id.info_header_text).text.toString() to
            shadowOf(popup.findViewById<ImageView>(R.id.image_info).drawable).createdFromResId
    }

    /** Draws a ruler and gives how far from its centre line it marks the satellite, in pixels. */
    private fun markFromCentre(ruler: View, centre: String): Float {
        // Drawing into a throwaway bitmap runs the ruler's onDraw, which is where labelOffset is
        // worked out. Reading the field without drawing would give whatever an earlier draw left.
        ruler.draw(Canvas(Bitmap.createBitmap(ruler.width, ruler.height, Bitmap.Config.ARGB_8888)))
        // A positive result means the mark lies right of, or below, the centre line. For example,
        // facing 350° with the satellite at 10° gives 20° times 10 dp per degree.
        return field(ruler, "labelOffset") as Float - field(ruler, centre) as Float
    }

    /** Draws the compass and gives the angle, clockwise from its top, of its green target line. */
    private fun targetLineAngle(compass: View): Double {
        // Stays NaN if no green line is drawn, so a compass that draws no target fails every
        // comparison.
        var angle = Double.NaN
        compass.draw(object : Canvas(Bitmap.createBitmap(compass.width, compass.height, Bitmap.Config.ARGB_8888)) {
            // Each line arrives in the canvas's local coordinates, before the current transform,
            // which is why the point is mapped through matrix below.
            override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
                if (paint.color != Color.GREEN) return
                // The canvas matrix is the current transform, so the start point lands where it
                // would on screen. Only the start point is used, and the last green line drawn
                // wins.
                val end = floatArrayOf(startX, startY).also { matrix.mapPoints(it) }
                // atan2 of the x offset over the upward y offset makes 0 the top and clockwise
                // positive. A point straight above the centre gives 0; one straight left gives
                // -90.
                angle = Math.toDegrees(atan2(end[0] - compass.width / 2.0, compass.height / 2.0 - end[1]))
            }
        })
        return angle
    }

    private fun arrow(screen: View) = screen.findViewById<ImageView>(R.id.cursor_arrow_pro)

    @Test
    fun dishChooserOpensEachDishScreenSlidingUpAndUpCloses() {
        val chooser = Robolectric.buildActivity(DishChooserActivity::class.java).setup().get()
        // Each card must start its own screen and ask for the slide-up enter animation.
        // nextStartedActivity is consumed, so each pass sees only its own start.
        for ((card, screen) in listOf(R.id.normal_dish_card to ProActivity::class.java, R.id.flat_dish_card to ProActivityFlat::class.java)) {
            chooser.findViewById<View>(card).performClick()
            assertEquals(screen.name, shadowOf(chooser).nextStartedActivity.component!!.className)
            assertEquals(R.anim.slide_in_up, shadowOf(chooser).pendingTransitionEnterAnimationResourceId)
        }
        // The action-bar home item closes the chooser itself.
        shadowOf(chooser).clickMenuItem(android.R.id.home)
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun proScreenShowsTheSatelliteAndEachTabFollowsTheSensors() {
        // Tests that set this true feed rotation-vector and gravity readings. The one that sets it
        // false feeds the accelerometer instead.
        prefs.isGyroscopeAvailable = true
        val pro = openPro()
        assertEquals("Astra 1KR", pro.findViewById<TextView>(R.id.satellite_name).text.toString())
        assertEquals("19.2° E", pro.findViewById<TextView>(R.id.satellite_position).text.toString())
        val nav = pro.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Tab titles in order, with the AR tab selected first.
        assertEquals(listOf("AR", "Azimuth", "Elevation", "LNB"), (0..3).map { nav.menu.getItem(it).title.toString() })
        assertEquals(R.id.action_ar, nav.selectedItemId)

        // AR pointer: the camera previews on its surface once Android makes it
        val ar = pro.supportFragmentManager.fragments.single() as ProArFragment
        val holder = shadowOf(ar.requireView().findViewById<CameraPreview>(R.id.custom_camera_pro)).fakeSurfaceHolder
        // Nothing creates the preview surface under Robolectric, so the test calls the holder's
        // callbacks itself in Android's order: created, then changed.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // camera is a static field of CameraPreview, hence get(null). It holds the camera opened
        // when the surface was created.
        val camera = CameraPreview::class.java.getDeclaredField("camera").also { it.isAccessible = true }.get(null) as Camera
        camera.parameters.set("horizontal-view-angle", "60") // a device's camera reports it, Robolectric's does not
        // After this size change to 320 by 480, the camera must be previewing on exactly this
        // holder.
        holder.callbacks.forEach { it.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 480) }
        assertTrue(shadowOf(camera).isPreviewing)
        assertSame(holder, shadowOf(camera).previewDisplay)
        // the camera faces the satellite's azimuth on the horizon, so the satellite is straight up the screen
        send(Sensor.TYPE_ROTATION_VECTOR, *pose(sat.azimuth.toDouble(), 0.0))
        assertEquals(sat.azimuth, field(ar.requireView().findViewById<ProArHRLV>(R.id.horizontalRulerView), "azimuth") as Float, 0.1f)
        assertEquals(0f, field(ar.requireView().findViewById<ProArVRLV>(R.id.rulerView), "inclination") as Float, 0.1f)
        // Upright with no roll leaves the arrow unrotated. Rolling 90° about the camera axis
        // should turn it by 90°.
        assertEquals(0f, arrow(ar.requireView()).rotation, 0.5f)
        send(Sensor.TYPE_ROTATION_VECTOR, *pose(sat.azimuth.toDouble(), 0.0, roll = 90.0))
        assertEquals(90f, arrow(ar.requireView()).rotation, 0.5f)
        // pointed straight at the satellite, both rulers mark it on their centre lines
        send(Sensor.TYPE_ROTATION_VECTOR, *pose(sat.azimuth.toDouble(), sat.elevation.toDouble()))
        assertEquals(0f, markFromCentre(ar.requireView().findViewById(R.id.horizontalRulerView), "centerX"), 1f)
        assertEquals(0f, markFromCentre(ar.requireView().findViewById(R.id.rulerView), "centerY"), 1f)

        // Azimuth: the phone lies flat, its top towards 100.4°
        val azimuth = pro.tab(R.id.action_azimuth) as ProAzimuthFragment
        // Pitch -90 cancels the 90° tip in pose, leaving the phone flat with its top at 100.4°.
        // The compass turns by minus that heading in radians and displays 100.
        send(Sensor.TYPE_ROTATION_VECTOR, *pose(100.4, -90.0))
        val compass = azimuth.requireView().findViewById<CompassView>(R.id.compass)
        assertEquals(-Math.toRadians(100.4).toFloat(), field(compass, "rotation") as Float, 0.001f)
        assertEquals(listOf(sat.azimuth, 100), listOf(field(compass, "target"), field(compass, "displayDegrees")))

        // Elevation: the phone leans 30° from upright
        val elevation = pro.tab(R.id.action_elevation) as InclinationFragment
        // Gravity split as y = 9.81·cos 30° and z = -9.81·sin 30° puts the phone's long axis 30°
        // from vertical. Inclination is 90 minus that, 60.
        send(Sensor.TYPE_GRAVITY, 0f, (9.81 * cos(Math.toRadians(30.0))).toFloat(), (-9.81 * sin(Math.toRadians(30.0))).toFloat())
        val ruler = elevation.requireView().findViewById<ProInclinationRLV>(R.id.rulerView)
        assertEquals(60f, field(ruler, "inclination") as Float, 0.01f)
        val e = Math.toRadians(sat.elevation.toDouble())
        // The same split with the elevation e, y = 9.81·sin e, puts the long axis 90 - e from
        // vertical. Inclination then equals e, about 29.71, and the ruler marks the satellite on
        // its centre line.
        send(Sensor.TYPE_GRAVITY, 0f, (9.81 * sin(e)).toFloat(), (-9.81 * cos(e)).toFloat())
        assertEquals(0f, markFromCentre(ruler, "centerY"), 1f)

        // LNB: the phone turned 20° in the screen plane
        val lnb = pro.tab(R.id.action_lnb) as LnbFragment
        // Gravity at 70.2° from the x axis is 19.8° off the phone's y axis. The dial turns 20° and
        // labels it -20°, while its target stays the computed tilt.
        send(Sensor.TYPE_GRAVITY, *inScreenPlane(70.2))
        val dial = lnb.requireView().findViewById<CompassViewLNB>(R.id.compassLNB)
        assertEquals(listOf(Math.toRadians(20.0).toFloat(), sat.tilt, "-20°"), listOf(field(dial, "rotation"), field(dial, "target"), field(dial, "bottomLabel")))

        // a tab shown again is the one left, with its view, not a new one
        assertSame(elevation, pro.tab(R.id.action_elevation))
        assertSame(ruler, elevation.requireView().findViewById<ProInclinationRLV>(R.id.rulerView))
        assertEquals(4, pro.supportFragmentManager.fragments.size)

        pro.findViewById<View>(R.id.close).performClick()
        assertTrue(pro.isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theRulerAndTheCompassMarkASatelliteJustEastOfNorth() {
        prefs.isGyroscopeAvailable = true
        // sat is the same object the session holds, so overriding its azimuth after setup is what
        // the screen built next sees.
        sat.azimuth = 10f
        val pro = openPro()
        // the camera faces 350°, across north from the satellite: it is 20° to the right
        send(Sensor.TYPE_ROTATION_VECTOR, *pose(350.0, 0.0))
        val ruler = pro.supportFragmentManager.fragments.single().requireView().findViewById<ProArHRLV>(R.id.horizontalRulerView)
        // 20 degrees times 10 dp per degree, times density for pixels. A ruler that wrapped the
        // long way round north would land far off.
        assertEquals(20 * 10 * app.resources.displayMetrics.density, markFromCentre(ruler, "centerX"), 1f)
        // the phone lies flat, its top towards 100.4°: the target line is 90.4° left of the top
        val compass = pro.tab(R.id.action_azimuth).requireView().findViewById<CompassView>(R.id.compass)
        // Flat with the top at 100.4°, the target azimuth of 10 lies 10 - 100.4 = -90.4° from the
        // top, just past straight left.
        send(Sensor.TYPE_ROTATION_VECTOR, *pose(100.4, -90.0))
        assertEquals(10 - 100.4, targetLineAngle(compass), 0.1)
    }

    @Test
    fun leavingTheDishScreensWithinHalfASecondLeavesNoSensorOn() {
        // The shadow SensorManager records registered listeners, so the checks below look at
        // registration, not at readings.
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // Set up and paused at once, well inside the 600 idled below.
        val flat = Robolectric.buildActivity(ProActivityFlat::class.java).setup().pause()
        val pro = Robolectric.buildActivity(ProActivity::class.java).setup()
        val ar = pro.get().supportFragmentManager.fragments.single() as ProArFragment
        pro.pause()
        // A third pro screen is torn down completely inside the same window, before anything is
        // idled.
        Robolectric.buildActivity(ProActivity::class.java).setup().pause().stop().destroy()
        idle(600)
        // After 600, neither paused screen has a listener. On the pro screen the listener checked
        // is the AR fragment, not its activity.
        assertFalse(sensors.hasListener(flat.get()) || sensors.hasListener(ar))
        flat.resume()
        pro.resume()
        idle(600)
        // Resumed and given 600 again, both screens register.
        assertTrue(sensors.hasListener(flat.get()) && sensors.hasListener(ar))
    }

    @Test
    fun flatDishScreenPointsAtTheSatelliteFacingTheScreen() {
        prefs.isGyroscopeAvailable = true
        // Built directly, because openPro builds only ProActivity.
        val flat = Robolectric.buildActivity(ProActivityFlat::class.java).setup().get()
        idle(600)
        assertEquals("Astra 1KR", flat.findViewById<TextView>(R.id.satellite_name).text.toString())
        assertEquals("19.2° E", flat.findViewById<TextView>(R.id.satellite_position).text.toString())

        // the screen faces the satellite: it is in the middle and the arrow hides
        val away = sat.azimuth + 180.0
        send(Sensor.TYPE_ROTATION_VECTOR, *pose(away, -sat.elevation.toDouble()))
        assertEquals(View.INVISIBLE, arrow(flat.window.decorView).visibility)
        // the screen tilted 50° down or up: the arrow shows, along the screen's long axis one way or the other
        send(Sensor.TYPE_ROTATION_VECTOR, *pose(away, -sat.elevation + 50.0))
        assertEquals(View.VISIBLE, arrow(flat.window.decorView).visibility)
        val oneWay = arrow(flat.window.decorView).rotation
        send(Sensor.TYPE_ROTATION_VECTOR, *pose(away, -sat.elevation - 50.0))
        // A multiple of 180 means the arrow lies along the screen's long axis. The opposite tilt
        // must flip it by exactly 180.
        assertEquals(0f, oneWay % 180, 0.5f)
        assertEquals(180f, Math.abs(oneWay - arrow(flat.window.decorView).rotation), 0.5f)

        // The flat screen's info popup is the aiming one.
        assertEquals("Locate the satellite" to R.drawable.ic_popup_aim, info(flat))
        flat.findViewById<View>(R.id.close).performClick()
        assertTrue(flat.isFinishing)
    }

    @Test
    fun elevationFoldsPastUprightAndTheAccelerometerReadsAsGravityDoes() {
        // Without a gyroscope, the elevation tab takes raw accelerometer readings, which this test
        // feeds in place of gravity.
        prefs.isGyroscopeAvailable = false
        val elevation = openPro().tab(R.id.action_elevation)
        // leaning back 30° from upright is 120° from flat face down: folded to 60
        send(Sensor.TYPE_ACCELEROMETER, 0f, (9.81 * cos(Math.toRadians(30.0))).toFloat(), (9.81 * sin(Math.toRadians(30.0))).toFloat())
        assertEquals(60f, field(elevation.requireView().findViewById<ProInclinationRLV>(R.id.rulerView), "inclination") as Float, 0.01f)
    }

    @Test
    fun lnbAngleFoldsOnBothSidesOfTheScreenAxis() {
        prefs.isGyroscopeAvailable = true
        val dial = openPro().tab(R.id.action_lnb).requireView().findViewById<CompassViewLNB>(R.id.compassLNB)
        // 10.2° from the x axis is 79.8° off the y axis, labelled -80°. -9.8° is 99.8° off,
        // labelled -100° rather than folding back below 90.
        send(Sensor.TYPE_GRAVITY, *inScreenPlane(10.2))
        assertEquals("-80°", field(dial, "bottomLabel"))
        send(Sensor.TYPE_GRAVITY, *inScreenPlane(-9.8))
        assertEquals("-100°", field(dial, "bottomLabel"))
    }

    @Test
    fun infoShowsThePopupOfTheCurrentTab() {
        val pro = openPro()
        // Each tab is selected before its info button is pressed, so every popup belongs to the
        // tab on show.
        val popups = listOf(R.id.action_ar, R.id.action_azimuth, R.id.action_elevation, R.id.action_lnb).map { pro.tab(it); info(pro) }
        assertEquals(listOf(
            "Locate the satellite" to R.drawable.ic_popup_aim, "Adjust the azimuth" to R.drawable.ic_popup_azimuth,
            "Adjust the elevation" to R.drawable.ic_popup_elevation, "Adjust the polarization" to R.drawable.ic_popup_polarization), popups)
        // Closing and then opening a new pro screen shows that the last tab chosen is not carried
        // over.
        pro.findViewById<View>(R.id.close).performClick()
        // opened again, it starts on the AR tab and its popup
        assertEquals("Locate the satellite" to R.drawable.ic_popup_aim, info(openPro()))
    }
}
