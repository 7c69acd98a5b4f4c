/*
 * Drives the purchase screen through Robolectric against the billing client under stubs. That
 * client's store is static, so it is emptied, and premium switched off, before every test. A test
 * first says what the store sells, holds or answers, and only then opens the screen. The client
 * posts its answers to the main looper, and open() idles right after setup, so the button label
 * already reflects the store. buy() and message() idle after each click, so posted purchase,
 * consume and dialog work runs before the next assertion.
 */
package com.obletia.satpointer

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.obletia.satpointer.activities.DishChooserActivity
import com.obletia.satpointer.activities.InAppPurchaseActivity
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The purchase screen against the store stand-in, which sells only what a test puts on sale. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class PurchaseTest {
    private val prefs get() = preferences()

    @Before
    fun unpaidStore() {
        // Without this, a product offered or a response code set by an earlier test would still
        // hold, since the store lives in static fields.
        BillingClient.resetForTest()
        prefs.isPremium = false
    }

    private fun open(source: String): InAppPurchaseActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), InAppPurchaseActivity::class.java).putExtra("source", source)
        return Robolectric.buildActivity(InAppPurchaseActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun InAppPurchaseActivity.button() = findViewById<Button>(R.id.get_pro_btn)

    private fun InAppPurchaseActivity.buy() {
        button().performClick()
        idle()
    }

    /** The message shown, after pressing its OK. */
    private fun message(): String? {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() ?: return null
        // Pressing OK and idling runs whatever OK triggers, so later checks on finishing or on the
        // next started activity see its effect.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return shadowOf(dialog).message.toString()
    }

    @Test
    fun unpaidStoreShowsTheFeaturesAndSellsNothing() {
        val screen = open("arlayout")
        val rows = screen.findViewById<RecyclerView>(R.id.feature_recycler)
        // childCount counts only laid-out rows, so all six must fit on screen at once; the h900dp
        // qualifier on the class gives that height.
        assertEquals(
            listOf("Align your TV dish in 4 easy steps", "Lock satellites of interest", "Visual indication for angles", "Premium support", "Add custom satellites", "Remove ads"),
            (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.feature_name).text.toString() })
        val icons = listOf(R.mipmap.ic_purchase_4steps, R.mipmap.ic_purchase_lock, R.mipmap.ic_purchase_visual_indicator, R.mipmap.ic_purchase_support, R.mipmap.ic_purchase_add, R.mipmap.ic_purchase_noads)
        // createdFromResId names the resource a drawable was loaded from, so the icons are
        // compared by id in row order, not by pixels.
        assertEquals(icons, (0 until rows.childCount).map { shadowOf(rows.getChildAt(it).findViewById<ImageView>(R.id.logo).background).createdFromResId })

        assertEquals("Buy premium", screen.button().text.toString())
        screen.buy()
        assertFalse(prefs.isPremium)
        assertNull(message())
        screen.findViewById<View>(R.id.close).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun productForSaleIsBoughtConsumedAndOpensTheDishChooserFromTheList() {
        // Offered before open(), because the label must already show the price right after the
        // screen starts.
        BillingClient.offerProductForTest("satellite_pointer_pro", "€2.99")
        val screen = open("satlist")
        assertEquals("buy now - €2.99", screen.button().text.toString())
        screen.buy()
        assertTrue(prefs.isPremium)
        assertEquals("Thank you for upgrading to premium! ", message())
        assertTrue(screen.isFinishing)
        // From source "satlist" the thank-you is expected to lead on to the dish chooser; with
        // "addsatellite" in the next test nothing further opens.
        assertEquals(DishChooserActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun pastPurchaseIsRestored() {
        // Nothing is on sale here and only the history holds the product, so the label and the
        // result are expected to come from restoring it.
        BillingClient.addPastPurchaseForTest("satellite_pointer_pro")
        val screen = open("addsatellite")
        assertEquals("Restore Purchase", screen.button().text.toString())
        screen.buy()
        assertTrue(prefs.isPremium)
        assertEquals("Purchase restored ", message())
        assertTrue(screen.isFinishing)
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun failedSetupOrConsumptionLeavesPremiumOff() {
        BillingClient.offerProductForTest("satellite_pointer_pro", "€2.99")
        // Setup answers ERROR, so the stub client never becomes ready and the label is expected to
        // stay at its default.
        BillingClient.setResponsesForTest(BillingClient.BillingResponse.ERROR, BillingClient.BillingResponse.OK)
        val unconnected = open("arlayout")
        assertEquals("Buy premium", unconnected.button().text.toString())
        unconnected.buy()

        // Now setup succeeds and the purchase is delivered OK, but consumption fails; premium is
        // still expected to stay off and no message to appear.
        BillingClient.setResponsesForTest(BillingClient.BillingResponse.OK, BillingClient.BillingResponse.ERROR)
        open("arlayout").buy()
        assertFalse(prefs.isPremium)
        assertNull(message())
    }
}
