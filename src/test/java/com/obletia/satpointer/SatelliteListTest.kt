/*
 * Drives the main list, its search and favorites, the add dialog and the details screen against
 * five satellites stored in Realm for the place 48.8566, 2.3522. The place is written first
 * because storeSatellites works the angles out from it, and only then is MainActivity built. The
 * list helpers idle 100 ms before reading, so posted list updates land. They read rows through
 * their view holders, so every row must be laid out; the w360dp-h800dp qualifier gives that
 * height.
 */
package com.obletia.satpointer

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obletia.satpointer.activities.DishChooserActivity
import com.obletia.satpointer.activities.InAppPurchaseActivity
import com.obletia.satpointer.activities.MainActivity
import com.obletia.satpointer.activities.SatelliteDetailsActivity
import com.obletia.satpointer.model.Satellite
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class SatelliteListTest {
    private lateinit var activity: MainActivity
    private val realm get() = Realm.getDefaultInstance()

    @Before
    fun satelliteListFromParis() {
        preferences().latitude = 48.8566f
        preferences().longitude = 2.3522f
        // Ids follow argument order from 0: Astra 1KR 0, Galaxy 19 1, Hispasat 30W-5 2, Hot Bird
        // 13C 3, AsiaSat 5 4.
        storeSatellites("Astra 1KR" to 19.2f, "Galaxy 19" to -97f, "Hispasat 30W-5" to -30f, "Hot Bird 13C" to 13f, "AsiaSat 5" to 100.5f)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Half a second of main-looper time, so the first list is in place before any test reads
        // it.
        idle(500)
    }

    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun list(id: Int = R.id.satellites_recycler) = activity.findViewById<RecyclerView>(id).also { idle(100) }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, and the !! then
     * fails the test rather than skipping the row.
     */
    private fun rows(id: Int = R.id.satellites_recycler) = list(id).let { list ->
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun names(id: Int = R.id.satellites_recycler) = rows(id).map { it.findViewById<TextView>(R.id.satellite_name).text.toString() }

    private fun satellite(name: String) = realm.where(Satellite::class.java).equalTo("name", name).findFirst()!!

    @Test
    fun theListShowsTheReachableSatellitesWestToEastAndTheEyeShowsThemAll() {
        // Only three are expected to be reachable from this place, sorted by longitude: -30, 13,
        // 19.2. Galaxy 19 at -97 and AsiaSat 5 at 100.5 stay hidden.
        assertEquals(listOf("Hispasat 30W-5", "Hot Bird 13C", "Astra 1KR"), names())
        val hispasat = rows()[0]
        // A negative longitude is expected to show as W with one decimal, so -30 reads "30.0° W".
        assertEquals("30.0° W", hispasat.findViewById<TextView>(R.id.satellite_position).text)
        assertEquals(ContextCompat.getColor(activity, R.color.greenColor),
                (hispasat.findViewById<View>(R.id.visibility_view).background as ColorDrawable).color)

        // The eye toggles: the first press shows all five, with -97 first and a red mark, and the
        // second goes back to the three reachable.
        view(R.id.satellite_visibility).performClick()
        assertEquals(listOf("Galaxy 19", "Hispasat 30W-5", "Hot Bird 13C", "Astra 1KR", "AsiaSat 5"), names())
        assertEquals(Color.RED, (rows()[0].findViewById<View>(R.id.visibility_view).background as ColorDrawable).color)
        view(R.id.satellite_visibility).performClick()
        assertEquals(3, names().size)
    }

    @Test
    fun aSatelliteAtExactlyFiveDegreesCountsAsReachable() {
        realm.beginTransaction()
        satellite("Galaxy 19").elevation = 5f
        satellite("AsiaSat 5").elevation = 4.99f
        realm.commitTransaction()
        // On then off, so the reachable list is built again from the changed elevations: 5 is kept
        // and 4.99 is not, which makes five degrees an inclusive limit.
        view(R.id.satellite_visibility).performClick()
        view(R.id.satellite_visibility).performClick()
        assertEquals(listOf("Galaxy 19", "Hispasat 30W-5", "Hot Bird 13C", "Astra 1KR"), names())
    }

    @Test
    fun searchNarrowsTheListByNameIgnoringCaseAndLocksTheIcons() {
        val search = activity.findViewById<EditText>(R.id.satellite_search)
        // The search answers from another thread, hence waitFor instead of idle; "HOT" finds "Hot
        // Bird 13C" despite the case.
        search.setText("HOT")
        waitFor { names() == listOf("Hot Bird 13C") }
        assertFalse(view(R.id.satellite_add).isClickable || view(R.id.satellite_visibility).isClickable)
        search.setText("Meteosat")
        waitFor { names().isEmpty() }
        search.setText("")
        // An empty search is expected to bring back all five, not just the three reachable, and to
        // make the add and eye icons clickable again.
        waitFor { names().size == 5 }
        assertTrue(view(R.id.satellite_add).isClickable && view(R.id.satellite_visibility).isClickable)
    }

    @Test
    fun theStarMakesAFavoriteAndBothListsFollow() {
        view(R.id.favorites).performClick()
        assertEquals(View.VISIBLE, view(R.id.favorites_container).visibility)
        assertEquals(View.VISIBLE, view(R.id.empty_fav).visibility)
        view(R.id.all).performClick()
        // Row 2 of the reachable list is Astra 1KR, after Hispasat 30W-5 and Hot Bird 13C.
        rows()[2].findViewById<View>(R.id.add_favorite).performClick()

        assertTrue(satellite("Astra 1KR").isSaved)
        view(R.id.favorites).performClick()
        assertEquals(listOf("Astra 1KR"), names(R.id.favorites_satellites_recycler))
        assertEquals(View.INVISIBLE, view(R.id.empty_fav).visibility)
        rows(R.id.favorites_satellites_recycler)[0].findViewById<View>(R.id.add_favorite).performClick()
        assertEquals(emptyList<String>(), names(R.id.favorites_satellites_recycler))
        assertEquals(View.VISIBLE, view(R.id.empty_fav).visibility)
        assertFalse(satellite("Astra 1KR").isSaved)
    }

    private fun addDialog(): AlertDialog {
        view(R.id.satellite_add).performClick()
        // The cast fails the test if the click showed no androidx AlertDialog, as when a user
        // without premium is sent to the purchase screen instead.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun aPremiumUserAddsAWestSatelliteOnceEveryFieldIsValid() {
        preferences().isPremium = true
        val dialog = addDialog()
        idle(100)
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        dialog.findViewById<EditText>(R.id.satellite_name)!!.setText("Intelsat 901")
        dialog.findViewById<EditText>(R.id.satellite_position)!!.setText("180")
        dialog.findViewById<EditText>(R.id.decimal_satellite_position)!!.setText("5")
        // 180 with decimal 5 keeps OK disabled, while 27 with the same decimal enables it.
        assertFalse(ok.isEnabled)
        dialog.findViewById<EditText>(R.id.satellite_position)!!.setText("27")
        assertTrue(ok.isEnabled)
        // Item 1 of the spinner is expected to mean west: 27 and 5 become 27.5, negated to -27.5.
        dialog.findViewById<Spinner>(R.id.spinner1)!!.setSelection(1, false)
        idle(100)
        ok.performClick()
        idle()

        val added = satellite("Intelsat 901")
        assertEquals(-27.5f, added.longitude)
        // A throwaway satellite run through the same calculation gives the elevation expected for
        // -27.5 at this place.
        assertEquals(Satellite(0, "", -27.5f).apply { calculateElevation(48.8566f, 2.3522f, -27.5f) }.elevation, added.elevation)
        // -27.5 sorts between -30 and 13, so the new satellite is row 1, the row that details(1)
        // opens below.
        assertEquals(listOf("Hispasat 30W-5", "Intelsat 901", "Hot Bird 13C", "Astra 1KR"), names())

        // Its id is free, so deleting it from its details removes it and nothing else.
        delete(details(1).get())
        assertEquals(setOf("Astra 1KR", "Galaxy 19", "Hispasat 30W-5", "Hot Bird 13C", "AsiaSat 5"), realm.where(Satellite::class.java).findAll().map { it.name }.toSet())
    }

    @Test
    fun anyOtherUserIsSentToThePurchaseScreen() {
        view(R.id.satellite_add).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(InAppPurchaseActivity::class.java.name, opened.component!!.className)
        assertEquals("addsatellite", opened.getStringExtra("source"))
    }

    private fun details(row: Int = 2): ActivityController<SatelliteDetailsActivity> {
        rows()[row].findViewById<View>(R.id.satellite_item).performClick()
        // Robolectric records started intents without starting them, so the details screen is
        // built from the intent the list sent.
        return Robolectric.buildActivity(SatelliteDetailsActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
    }

    private fun delete(screen: SatelliteDetailsActivity) {
        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_delete))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun text(screen: SatelliteDetailsActivity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun detailsShowTheSatelliteAndItsStarAndDeleteChangeTheStore() {
        val screen = details().get()
        assertEquals("Astra 1KR", text(screen, R.id.satellite_name))
        assertEquals("19.2° E", text(screen, R.id.satellite_logitude))
        assertEquals("Azimuth : 158.09°", text(screen, R.id.azimuth_value))
        assertEquals("Elevation : 31.63°", text(screen, R.id.elevation_value))
        assertEquals("Polarization : -14.21°", text(screen, R.id.polarisation_value))
        assertEquals("Reachable", text(screen, R.id.satellite_attenuation))

        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_favorite))
        assertTrue(satellite("Astra 1KR").isSaved)
        delete(screen)
        assertNull(realm.where(Satellite::class.java).equalTo("name", "Astra 1KR").findFirst())
        assertTrue(screen.isFinishing)
        assertEquals(listOf("Hispasat 30W-5", "Hot Bird 13C"), names())
    }

    @Test
    fun theDetailsStarTurnsOnlyTheShownSatelliteWhenAnotherHasItsName() {
        realm.beginTransaction()
        // The first Astra 1KR, at 19.2°, is already a favorite; a second satellite of that name at
        // 28.2° gets id 5, past the five stored ids.
        satellite("Astra 1KR").setFavorite(true)
        realm.copyToRealm(Satellite(5, "Astra 1KR", 28.2f).apply { calculateElevation(48.8566f, 2.3522f, 28.2f) })
        realm.commitTransaction()
        fun favorites() = realm.where(Satellite::class.java).equalTo("isFavorite", true).findAll().map { it.longitude }
        // The reachable order is -30, 13, 19.2, 28.2, so row 3 is the 28.2° copy. Each press must
        // change only that copy and leave the 19.2° one a favorite.
        val screen = details(3).get()
        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_favorite))
        assertEquals(listOf(19.2f, 28.2f), favorites())
        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_favorite))
        assertEquals(listOf(19.2f), favorites())
    }

    @Test
    fun aSatelliteBelowTheHorizonCannotBeAligned() {
        view(R.id.satellite_visibility).performClick()
        // With the eye on, row 0 is Galaxy 19 at -97, which is expected to be below the horizon.
        val screen = details(0).get()
        assertEquals("below the horizon", text(screen, R.id.satellite_attenuation))
        assertFalse(screen.findViewById<View>(R.id.satellite_align_btn).isEnabled)
    }

    @Test
    fun alignOpensTheDishChooserThePurchaseScreenOrTheNoCompassNote() {
        var screen = details().get()
        screen.findViewById<View>(R.id.satellite_align_btn).performClick()
        // The compass is expected to be off in fresh preferences, so the first press only shows
        // this note.
        assertEquals("Compass unavailable", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(R.id.info_header_text)!!.text)

        preferences().isCompassAvailable = true
        screen.findViewById<View>(R.id.satellite_align_btn).performClick()
        val purchase = shadowOf(screen).nextStartedActivity
        assertEquals(InAppPurchaseActivity::class.java.name, purchase.component!!.className)
        // "satlist" is the source that PurchaseTest expects to lead on to the dish chooser after a
        // purchase.
        assertEquals("satlist", purchase.getStringExtra("source"))

        preferences().isPremium = true
        screen.findViewById<View>(R.id.satellite_align_btn).performClick()
        assertEquals(DishChooserActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun theInterstitialIsAskedForOnTheFirstAndEveryFifthVisit() {
        val asked = (1..5).map { visit ->
            val screen = details().get()
            // The field is private, so it is read by reflection, and renaming it makes
            // getDeclaredField throw.
            SatelliteDetailsActivity::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }.get(screen) != null
        }
        // Each details() builds a new screen while the count in preferences keeps rising. Visits 1
        // and 5 are expected to set the field, and visits 2 to 4 not.
        assertEquals(listOf(true, false, false, false, true), asked)
        assertEquals(5, preferences().satelliteDetailsOpenCount)
    }
}
