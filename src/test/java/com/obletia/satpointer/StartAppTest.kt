/*
 * Starts SplashActivity and follows, by hand, each intent the current screen starts, for at most
 * five hops, since Robolectric only records started intents. The last screen is drawn into a
 * bitmap and written out. It is then checked to be the location screen, opened not for settings,
 * with the eleven imported satellites in Realm.
 */
package com.obletia.satpointer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.obletia.satpointer.activities.LocationActivity
import com.obletia.satpointer.activities.SplashActivity
import com.obletia.satpointer.model.Satellite
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as a launcher would, follows the screens it opens, prints each one and saves a
 * picture of the last one in target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppTest {
    @Test
    fun firstRunImportsTheSatellitesAndOpensTheLocationScreen() {
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("screen: ${activity.javaClass.simpleName}")
        for (i in 1..5) {
            // Two seconds of main-looper time let a delayed start fire before the recorded intent
            // is read; when there is none, the chain ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(screen, next).setup().get()
            println("screen: ${screen.simpleName}")
        }
        val view = activity.window.decorView
        // createBitmap throws on a zero width or height, so the decor view must already have been
        // laid out by setup().
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the stream throws if no target folder
        // exists there.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved: target/screen.png")

        assertEquals(LocationActivity::class.java, activity.javaClass)
        // The default true makes a missing extra fail too, so the extra must be present and false.
        assertFalse(activity.intent.getBooleanExtra("settings", true))
        val satellites = Realm.getDefaultInstance().where(Satellite::class.java).findAll()
        assertEquals(11, satellites.size)
        assertEquals(listOf("Galaxy 19", 0), listOf(satellites[0].name, satellites[0].id))
        assertEquals(listOf("AsiaSat 5", 10, 100.5f), listOf(satellites[10].name, satellites[10].id, satellites[10].longitude))
    }
}
