/*
 * Covers how the app settles the user's place and what follows from it: the splash screen's
 * routing, a reading taken from the location service, a city picked from the country and city
 * lists, a refused location permission, coordinate formatting and the satellite pointing angles.
 * The screens write the place to preferences() and the satellites to the default Realm. Each test
 * reads those back, so it checks stored state rather than the screens' own fields. A stored place
 * leads to recomputed satellite angles and, after a delay, to the main screen.
 */
package com.obletia.satpointer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.obletia.satpointer.activities.CitiesActivity
import com.obletia.satpointer.activities.CityFinderManual
import com.obletia.satpointer.activities.LocationActivity
import com.obletia.satpointer.activities.MainActivity
import com.obletia.satpointer.activities.SplashActivity
import com.obletia.satpointer.model.Satellite
import com.obletia.satpointer.utils.CityDatabase
import com.obletia.satpointer.utils.GeoUtils
import com.obletia.satpointer.utils.RVFastScroller
import com.obletia.satpointer.utils.SessionState
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    /**
     * Stored per instance, and JUnit makes a new instance for each test.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The settings extra defaults to false, the first-run path on which a stored place goes on to
     * the main screen.
     */
    private fun locationScreen(settings: Boolean = false) = Robolectric.buildActivity(
            LocationActivity::class.java, Intent(app, LocationActivity::class.java).putExtra("settings", settings)).setup()

    /**
     * Looks a satellite up by name in the default Realm. The !! makes a missing name fail the test
     * at once.
     */
    private fun satellite(name: String) =
            Realm.getDefaultInstance().where(Satellite::class.java).equalTo("name", name).findFirst()!!

    @Test
    fun laterStartWithASavedLocationOpensTheMainScreenAfterHalfASecond() {
        // The import is already marked done and a place is set, so the splash only has to wait and
        // move on.
        preferences().isDbInserted = true
        preferences().markLocationSet()
        storeSatellites("Astra 1KR" to 19.2f)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // idle(400) and then idle(100) bracket the half second: nothing has started at the first
        // check, and the main screen has by the second.
        idle(400)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(100)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun laterStartWithAnEmptyStoreImportsTheSatellitesAgain() {
        // Marked imported but with nothing stored, the splash imports again. 11 is the count that
        // import puts in the store.
        preferences().isDbInserted = true
        preferences().markLocationSet()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        assertEquals(11, Realm.getDefaultInstance().where(Satellite::class.java).findAll().size)
        // After the import it opens the location screen, not the main one.
        assertEquals(LocationActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun automaticLocationStoresTheFirstFixComputesTheSatellitesAndOpensTheMainScreen() {
        storeSatellites("Astra 1KR" to 19.2f, "Galaxy 19" to -97f)
        // Both location permissions are granted up front, so the auto button goes straight to the
        // location service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.8566; longitude = 2.3522; time = 1 }
        // The shadow LocationManager hands this out as the last known location, which is used
        // without waiting for an update.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val activity = locationScreen().get()
        // getMapAsync delivers the map only once the looper runs, so map is read after idle.
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }

        activity.findViewById<android.view.View>(R.id.auto_recuperation).performClick()
        idle()

        assertEquals(48.8566f, preferences().latitude)
        assertEquals(2.3522f, preferences().longitude)
        assertTrue(preferences().isLocationSet && preferences().isAutoLocation)
        // Degrees, minutes and seconds are cut off, not rounded: 0.8566 × 60 = 51.396 gives 51',
        // and 0.396 × 60 = 23.76 gives 23".
        assertEquals("48° 51' 23\" N, 2° 21' 7\" E", activity.findViewById<TextView>(R.id.retrieved_location).text)
        // The stored satellites are recomputed for the new place. The same elevation comes out
        // when the city is picked by hand below.
        assertEquals(31.63f, satellite("Astra 1KR").elevation, 0.01f)
        assertEquals(158.09f, satellite("Astra 1KR").azimuth, 0.01f)
        assertEquals(-14.21f, satellite("Astra 1KR").tilt, 0.01f)
        assertEquals(48.8566, map!!.cameraPosition.target.latitude, 1e-9)
        // The map centres on the reading at zoom 11, shows the user's dot and cannot be dragged.
        assertEquals(11f, map!!.cameraPosition.zoom)
        assertTrue(map!!.isMyLocationEnabled && !map!!.uiSettings.isScrollGesturesEnabled)
        // The main screen follows only after 1500 more.
        idle(1500)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun withNoCachedFixTheFirstFixToArriveIsStored() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = locationScreen().get()
        activity.findViewById<android.view.View>(R.id.auto_recuperation).performClick()
        // The request for updates is in place after this idle, and only then can a simulated
        // location reach it.
        idle()
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = -33.8688; longitude = 151.2093; time = 1 }
        // simulateLocation delivers to the listeners registered with the shadow service, the path
        // a first live location takes.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        idle()
        assertEquals(listOf(-33.8688f, 151.2093f), listOf(preferences().latitude, preferences().longitude))
        assertTrue(preferences().isLocationSet)
    }

    @Test
    fun locationDeniedForGoodOffersTheAppPageInTheSystemSettings() {
        // No permission is granted here, so the click asks for both.
        val activity = locationScreen().get()
        activity.findViewById<android.view.View>(R.id.auto_recuperation).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(activity).nextStartedActivity // the system's permission prompt
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        // Replays the system's answer as if the user refused both, which makes the screen show its
        // go-to-settings dialog.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val opened = shadowOf(activity).nextStartedActivity
        // The positive button opens this app's own page in system settings, named by a package:
        // URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals("package:com.obletia.satpointer", opened.dataString)
    }

    @Test
    fun aChosenCityBecomesTheLocationAndTheMainScreenFollows() {
        storeSatellites("Astra 1KR" to 19.2f)
        // The session's chosen-city slot starts at 0 for this flow; the settings test in the
        // main-screen tests sets 1.
        SessionState.instance?.cityChosen = 0
        val location = locationScreen()
        location.get().findViewById<android.view.View>(R.id.manual_recuperation).performClick()
        // Built from the intent the location screen started, so the finder gets whatever extras
        // that screen passed.
        val finder = Robolectric.buildActivity(CityFinderManual::class.java, shadowOf(location.get()).nextStartedActivity).setup().get()
        val countries = finder.findViewById<RecyclerView>(R.id.country_recycler)
        idle()
        // Only laid-out rows have a view holder, so absent ones give null and are skipped. France
        // has to be among the rows on screen.
        val france = (0 until countries.adapter!!.itemCount).first { countries.findViewHolderForAdapterPosition(it)?.itemView
                ?.findViewById<TextView>(R.id.county_name)?.text == "France" }
        countries.findViewHolderForAdapterPosition(france)!!.itemView.findViewById<android.view.View>(R.id.item_id).performClick()
        val citiesIntent = shadowOf(finder).nextStartedActivity
        // The chosen country travels to the city list as the country extra.
        assertEquals("France", citiesIntent.getStringExtra("country"))
        val cities = Robolectric.buildActivity(CitiesActivity::class.java, citiesIntent).setup().get()

        // Row 0 of the French list is Paris.
        tapRow(cities.findViewById(R.id.country_recycler), 0)

        assertEquals(listOf("Paris", "France"), listOf(preferences().cityName, preferences().countryName))
        assertEquals(48.8566f, preferences().latitude)
        assertFalse(preferences().isAutoLocation)
        // Both list screens finish once a city is stored.
        assertTrue(preferences().isLocationSet && cities.isFinishing && finder.isFinishing)
        // Pausing and resuming makes the location screen read the stored city again.
        location.pause().resume()
        idle()
        assertEquals("Location : Paris", location.get().findViewById<TextView>(R.id.retrieved_location_label).text)
        var map: GoogleMap? = null
        (location.get().supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        idle()
        // A picked city gets a single marker at zoom 13, closer than the 11 used for an automatic
        // reading.
        assertEquals(listOf(48.8566f, 13f), listOf(map!!.markers.single().position.latitude.toFloat(), map!!.cameraPosition.zoom))
        assertEquals(31.63f, satellite("Astra 1KR").elevation, 0.01f)
        idle(1500)
        assertEquals(MainActivity::class.java.name, shadowOf(location.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun aCityTappedWhenTheCountryListIsGoneIsStillStored() {
        // Opened alone with only the country extra, as if the finder behind it were gone. The tap
        // still stores the city and finishes.
        val cities = Robolectric.buildActivity(CitiesActivity::class.java, Intent(app, CitiesActivity::class.java).putExtra("country", "France")).setup().get()
        tapRow(cities.findViewById(R.id.country_recycler), 0)
        assertEquals("Paris", preferences().cityName)
        assertTrue(cities.isFinishing)
    }

    @Test
    fun theAlphabetListsFirstLettersAndScrollsTheCountriesToATappedOne() {
        val finder = Robolectric.buildActivity(CityFinderManual::class.java).setup().get()
        val countries = finder.findViewById<RecyclerView>(R.id.country_recycler)
        val alphabet = finder.findViewById<RVFastScroller>(R.id.fast_scroller)
        idle()
        fun letters() = (0 until alphabet.childCount).map { alphabet.getChildAt(it) as TextView }
        // Only letters that begin some country appear, so D and H are missing between A and J.
        assertTrue(letters().joinToString(" ") { it.text }.startsWith("A B C E F G I J"))
        letters().first { it.text == "E" }.performClick()
        idle(100)
        // Tapping E scrolls the country list so row 5, the first starting with E, is on top, and E
        // alone turns bold.
        assertEquals(5, (countries.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        assertEquals(listOf("E"), letters().filter { it.typeface?.style == android.graphics.Typeface.BOLD }.map { it.text })
    }

    @Test
    fun aCountryNameWithAnApostropheStillFindsItsCities() {
        val database = CityDatabase(app)
        // The apostrophe in the name must not break the city query. Both cities come back, in this
        // order.
        val cities = database.getCities("Côte d'Ivoire")
        database.close()
        assertEquals(listOf("Abidjan", "Yamoussoukro"), cities.map { it.name })
    }

    @Test
    fun coordinatesShowTheirHemisphere() {
        // The sign picks the hemisphere letter and the magnitude is split into truncated parts:
        // 0.8688 × 60 = 52.128 gives 52', and 0.128 × 60 = 7.68 gives 7".
        assertEquals("33° 52' 7\" S", GeoUtils.formatLatitude(-33.8688f))
        assertEquals("48° 51' 23\" N", GeoUtils.formatLatitude(48.8566f))
        assertEquals("58° 22' 53\" W", GeoUtils.formatLongitude(-58.3816f))
        assertEquals("151° 12' 33\" E", GeoUtils.formatLongitude(151.2093f))
    }

    @Test
    fun satelliteAnglesMatchTheDishPointingFormulasInBothHemispheres() {
        // From this place a satellite at -97 is below the horizon, and its elevation comes back
        // negative rather than clamped at 0.
        val paris = Satellite(0, "Galaxy 19", -97f).apply {
            calculateElevation(48.8566f, 2.3522f, -97f)
            calculateAzimuth(48.8566f, 2.3522f, -97f)
        }
        assertEquals(-14.55f, paris.elevation, 0.01f)
        assertEquals(262.93f, paris.azimuth, 0.01f)
        // A southern place checks the hemisphere-dependent results: an azimuth past 270 and a tilt
        // of -49.07.
        val sydney = Satellite(1, "AsiaSat 5", 100.5f).apply {
            calculateElevation(-33.8688f, 151.2093f, 100.5f)
            calculateAzimuth(-33.8688f, 151.2093f, 100.5f)
            calculateTilt(-33.8688f, 151.2093f, 100.5f)
        }
        assertEquals(23.77f, sydney.elevation, 0.01f)
        assertEquals(294.51f, sydney.azimuth, 0.01f)
        assertEquals(-49.07f, sydney.tilt, 0.01f)
    }
}
