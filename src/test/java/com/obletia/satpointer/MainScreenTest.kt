/*
 * Exercises the main screen: which tab fragments it shows with and without a compass, the rating
 * dialog raised by Back, and the settings tab that leads to the location and label screens and
 * toggles stored switches. Every test starts from the place and two satellites stored by
 * storedPlace. main() builds a fresh MainActivity on each call, and each call also raises the
 * stored run counter. Results are read back from preferences() and from the intents the activity
 * starts, and ShadowDialog supplies the latest dialog shown.
 */
package com.obletia.satpointer

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obletia.satpointer.activities.LocationActivity
import com.obletia.satpointer.activities.MainActivity
import com.obletia.satpointer.activities.SatelliteLabelActivity
import com.obletia.satpointer.sensor.CompassArFragment
import com.obletia.satpointer.sensor.SatellitesFragment
import com.obletia.satpointer.sensor.SettingsFragment
import com.obletia.satpointer.utils.SessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun storedPlace() {
        preferences().latitude = 48.8566f
        preferences().longitude = 2.3522f
        preferences().markLocationSet()
        storeSatellites("Astra 1KR" to 19.2f, "Hot Bird 13C" to 13f)
    }

    /**
     * Builds and idles a new activity. Each call counts as a run, as the run-counter check shows.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Tabs are hidden, not removed, so only fragments that are added and not hidden count as
     * shown.
     */
    private fun shown(activity: MainActivity) = activity.supportFragmentManager.fragments.filter { it.isAdded && !it.isHidden }

    private fun select(activity: MainActivity, item: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = item
        // A short idle so the fragment switch has been carried out before the caller looks.
        idle(100)
    }

    @Test
    fun withACompassTheArViewComesFirstAndTheTabsSwitchOneFragmentAtATime() {
        // With a compass reported, the AR tab exists and comes first.
        preferences().isCompassAvailable = true
        val activity = main()
        assertTrue(shown(activity).single() is CompassArFragment)
        assertTrue(activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.findItem(R.id.action_home) != null)

        select(activity, R.id.action_settings)
        assertTrue(shown(activity).single() is SettingsFragment)
        select(activity, R.id.action_satellites_list)
        assertTrue(shown(activity).single() is SatellitesFragment)
        select(activity, R.id.action_home)
        assertTrue(shown(activity).single() is CompassArFragment)
        // All three fragments stay in the manager after the round of switches.
        assertEquals(3, activity.supportFragmentManager.fragments.size)
        assertEquals(1, preferences().runCounter)
        // A second main screen raises the run counter to 2.
        main()
        assertEquals(2, preferences().runCounter)
    }

    @Test
    fun withoutACompassTheSatelliteListComesFirstAndTheArTabIsGone() {
        val activity = main()
        assertTrue(shown(activity).single() is SatellitesFragment)
        // Without a compass, the home item is absent from the menu altogether.
        assertNull(activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.findItem(R.id.action_home))
    }

    private fun rate(activity: MainActivity, stars: Float): AlertDialog {
        // Back, for a user who has not rated, opens the rating dialog rather than leaving.
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Setting the rating in code is enough for the dialog to react, without a tap on a star.
        dialog.findViewById<RatingBar>(R.id.ratingBar)!!.rating = stars
        return dialog
    }

    @Test
    fun aLowRatingThanksTheUserAndCountsAsRatedThreeSecondsLater() {
        val activity = main()
        val dialog = rate(activity, 2f)
        // Two stars shows the low-rating thanks.
        assertEquals(View.VISIBLE, dialog.findViewById<TextView>(R.id.mauvaise_note)!!.visibility)
        assertFalse(preferences().isRated)
        // The user counts as rated only after 3000, when the dialog also closes, and the activity
        // stays open.
        idle(3000)
        assertTrue(preferences().isRated && !dialog.isShowing && !activity.isFinishing)
        // Already rated, Back now finishes without a dialog.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aHighRatingOpensTheStoreListing() {
        val activity = main()
        // Five stars opens the store's market: URI directly.
        rate(activity, 5f)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("market://details?id=com.obletia.satpointer", opened.dataString)
        assertTrue(preferences().isRated && activity.isFinishing)
    }

    @Test
    fun aHighRatingWithNoStoreAppOpensTheListingOnTheWeb() {
        val activity = main()
        val listing = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obletia.satpointer"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(listing, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        // Only the web listing resolves, and checkActivities(true) makes starting an unresolved
        // intent throw. The market intent therefore fails and the screen falls back to the web
        // page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        rate(activity, 4f)
        assertEquals(listing.data, shadowOf(activity).nextStartedActivity.data)
        assertTrue(preferences().isRated && activity.isFinishing)
    }

    @Test
    fun laterLeavesWithoutRating() {
        val activity = main()
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.later)!!.performClick()
        // Later closes the screen and leaves isRated false.
        assertTrue(activity.isFinishing)
        assertFalse(preferences().isRated)
    }

    @Test
    fun settingsChangeTheLocationTheLabelTheHorizonAndTheFavoritesOnlyView() {
        // Manual location with a city and a country stored, which the settings tab shows together.
        preferences().isAutoLocation = false
        preferences().cityName = "Paris"
        preferences().countryName = "France"
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        select(activity, R.id.action_settings)
        val settings = shown(activity).single().requireView()
        assertEquals("Paris, France", settings.findViewById<TextView>(R.id.location_mode).text)
        assertEquals("Satellite name", settings.findViewById<TextView>(R.id.satellite_label_value).text)

        // The location row reopens the location screen with its settings flag set.
        settings.findViewById<View>(R.id.location_layout).performClick()
        val location = shadowOf(activity).nextStartedActivity
        assertEquals(LocationActivity::class.java.name, location.component!!.className)
        assertTrue(location.getBooleanExtra("settings", false))

        settings.findViewById<View>(R.id.satellite_label_layout).performClick()
        val labels = Robolectric.buildActivity(SatelliteLabelActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val rows = labels.findViewById<RecyclerView>(R.id.display_type_recycler)
        // Row 1 stores 1 and moves the check mark to that row.
        tapRow(rows, 1)
        assertEquals(1, preferences().satelliteDisplayLabel)
        assertEquals(View.VISIBLE, rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<ImageView>(R.id.check_imageview).visibility)
        assertEquals(View.GONE, rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.check_imageview).visibility)
        // The label text on the settings tab is read again only on resume.
        controller.pause().resume()
        assertEquals("Satellite position", settings.findViewById<TextView>(R.id.satellite_label_value).text)
        preferences().satelliteDisplayLabel = 3 // a row number the purchase screen stores: the markers show the name
        controller.pause().resume()
        assertEquals("Satellite name", settings.findViewById<TextView>(R.id.satellite_label_value).text)

        // Each switch toggles its stored value on click: the horizon goes from shown to hidden,
        // and favorites-only from off to on.
        settings.findViewById<CompoundButton>(R.id.horizon_display).performClick()
        settings.findViewById<CompoundButton>(R.id.only_favorites).performClick()
        assertFalse(preferences().isHorizonVisible)
        assertTrue(preferences().isOnlyFavorites)
    }

    @Test
    fun aPlaceChosenFromTheSettingsIsKeptAndUpReturnsWithoutANewMainScreen() {
        preferences().isAutoLocation = false
        preferences().cityName = "Sydney"
        preferences().latitude = -33.8688f
        preferences().longitude = 151.2093f
        // Session slot set to 1 for a place picked from settings.
        SessionState.instance?.cityChosen = 1
        val location = Robolectric.buildActivity(LocationActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), LocationActivity::class.java).putExtra("settings", true)).setup().get()
        // This waits past the 1500 after which the first-run location screen opens the main
        // screen. With the settings flag, nothing is started.
        idle(2000)
        assertEquals("Location : Sydney", location.findViewById<TextView>(R.id.retrieved_location_label).text)
        assertNull(shadowOf(location).nextStartedActivity)
        // Up is handled and only finishes this screen, starting no new main screen.
        assertTrue(location.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertTrue(location.isFinishing)
    }
}
