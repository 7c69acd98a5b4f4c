/*
 * Shows the details of one satellite, taken from intent extras, and lets the user align a dish to
 * it, mark it as a favourite or delete it. initViews fills the lateinit fields realm and
 * preferenceStore, so it has to run before the menu and dialog handlers use them. The satellite
 * shown comes from SessionState, and favourite changes go both to that Realm object and to
 * AppPreferences. Realm is opened in initViews and closed in onDestroy. Each visit raises a stored
 * counter, and for non-premium users that counter decides whether an interstitial ad is loaded.
 */
package com.obletia.satpointer.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.obletia.satpointer.R
import com.obletia.satpointer.base.BaseActivity
import com.obletia.satpointer.model.Satellite
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.ExtraKeys
import com.obletia.satpointer.utils.GeoUtils
import com.obletia.satpointer.utils.SessionState

import io.realm.Realm

import pl.droidsonroids.gif.AnimationListener

class SatelliteDetailsActivity : BaseActivity(), AnimationListener {
    private lateinit var extras: Bundle
    /**
     * Filled with Bundle.getInt, so it is 0, not null, when the extra is absent; the delete
     * listener matches rows by this value.
     */
    private var satelliteId: Int? = null
    private lateinit var realm: Realm
    private var interstitialAd: InterstitialAd? = null
    lateinit var preferenceStore: AppPreferences

    /**
     * Shared object from SessionState; the favourite toggle changes this instance, not a fresh
     * Realm query.
     */
    private var satellite: Satellite? = null
    private var satelliteName: String? = ""
    private var longitude: Float = 0f
    private var azimuth: Float = 0f
    private var elevation: Float = 0f
    private var polarization: Float = 0f
    /**
     * Used only to pick the first star icon in onCreateOptionsMenu; after that the toggle reads
     * satellite.isSaved.
     */
    private var favorite: Boolean? = false

    override fun getLayoutId(): Int {
        return R.layout.activity_satdetails
    }

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.Informations)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // statusBarColor only takes effect while the window draws system bar backgrounds, and
            // a translucent status bar would cover the colour, so both flags are set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

        // Requires the launching intent to carry extras; without them the !! throws before any
        // view is filled.
        extras = intent.extras!!
        satelliteId = extras.getInt(ExtraKeys.SATELLITE_ID)
        satelliteName = extras.getString(ExtraKeys.SATELLITE_NAME)
        longitude = extras.getFloat(ExtraKeys.SATELLITE_LONGITUDE)
        polarization = extras.getFloat(ExtraKeys.SATELLITE_POLARIZATION)
        azimuth = extras.getFloat(ExtraKeys.SATELLITE_AZIMUTH)
        elevation = extras.getFloat(ExtraKeys.SATELLITE_ELEVATION)
        favorite = extras.getBoolean(ExtraKeys.SATELLITE_FAVORITE)
        satellite = SessionState.instance?.satellite
        preferenceStore = AppPreferences(applicationContext)
        // Raised before maybeShowInterstitial reads it, so that check sees the count that includes
        // this visit.
        preferenceStore.satelliteDetailsOpenCount = preferenceStore.satelliteDetailsOpenCount + 1
        realm = Realm.getDefaultInstance()
        // The ad SDK is set up here, ahead of any interstitial request made at the end of
        // initViews.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")

        // Negative longitudes are west: -7.0 shows as "7.0° W", while 0.0 and above show with "°
        // E".
        if (longitude < 0) {
            findViewById<TextView>(R.id.satellite_logitude)?.let {
                it.text = (longitude * -1).toString() + "° W"
            }
        } else {
            findViewById<TextView>(R.id.satellite_logitude)?.let {
                it.text = longitude.toString() + "° E"
            }
        }

        findViewById<TextView>(R.id.satellite_name)?.let {
            it.text = satelliteName
        }

        findViewById<TextView>(R.id.azimuth_value)?.let {
            it.text = "${resources.getString(R.string.Azimuth)} : ${GeoUtils.formatDecimal(azimuth)}°"
        }
        findViewById<TextView>(R.id.elevation_value)?.let {
            it.text = "${resources.getString(R.string.Elevation)} : ${GeoUtils.formatDecimal(elevation)}°"
        }
        findViewById<TextView>(R.id.polarisation_value)?.let {
            it.text = "${resources.getString(R.string.Polarization)} : ${GeoUtils.formatDecimal(polarization)}°"
        }

        // Elevations under 5 degrees count as unreachable: 4.9 disables the align button and turns
        // it dark grey, while 5.0 enables it. The else branch does not reset the background
        // colour.
        if( elevation < 5 ) {
            findViewById<TextView>(R.id.satellite_attenuation)?.let {
                it.text = resources.getString(R.string.below_horizon)
            }
            findViewById<TextView>(R.id.satellite_attenuation)?.let {
                it.setTextColor(Color.RED)
            }
            findViewById<View>(R.id.satellite_align_btn)?.let {
                it.isEnabled = false
            }
            findViewById<View>(R.id.satellite_align_btn)?.let {
                it.setBackgroundColor(Color.DKGRAY)
            }
        } else {
            findViewById<TextView>(R.id.satellite_attenuation)?.let {
                it.text = resources.getString(R.string.Reachable)
            }
            findViewById<TextView>(R.id.satellite_attenuation)?.let {
                it.setTextColor(Color.GREEN)
            }
            findViewById<View>(R.id.satellite_align_btn)?.let {
                it.isEnabled = true
            }
        }

        findViewById<View>(R.id.satellite_align_btn)?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The compass check comes first, so a user without a compass gets the popup
                    // whether or not they are premium.
                    if (preferenceStore.isCompassAvailable) {
                        if (preferenceStore.isPremium) {
                            var intent = Intent(this@SatelliteDetailsActivity, DishChooserActivity::class.java)
                            // FLAG_ACTIVITY_NEW_TASK is added to both launches, here and for the
                            // purchase screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)

                        } else {
                            val intent = Intent(this@SatelliteDetailsActivity, InAppPurchaseActivity::class.java)
                            // Tells the purchase screen which screen the user came from.
                            intent.putExtra("source", "satlist")
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                        }

                    }else {
                        showCompassDialog(applicationContext)
                    }
                }
            })

        }
        if (!preferenceStore.isPremium) {
            maybeShowInterstitial()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation behaves like the back button instead of using parent-activity
            // navigation.
            android.R.id.home -> {
                super.onBackPressed()
            }

            R.id.action_delete -> {
                showDeleteDialog(item)
            }

            R.id.action_favorite -> {
                // setFavorite changes a Realm-managed object, so it has to run inside this
                // transaction to be written. The preferences list is kept in step, keyed by the id
                // as a string.
                realm.beginTransaction()
                if (satellite?.isSaved!!) {
                    satellite?.setFavorite(false)
                    item.icon = ContextCompat.getDrawable(this, R.mipmap.ic_star_border_24dp)
                    preferenceStore.removeFavorite(satellite?.id.toString())
                } else {
                    satellite?.setFavorite(true)
                    item.icon = ContextCompat.getDrawable(this, R.mipmap.ic_star_24dp)
                    preferenceStore.addFavorite(satellite?.id.toString())
                }
                realm.commitTransaction()
            }
        }
        // Each branch falls through to the superclass result instead of returning true.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.satellites_details_menu, menu)
        // The first star icon comes from the intent extra, not from the Realm object.
        if (favorite!!) {
            val menuItem = menu.findItem(R.id.action_favorite)
            menuItem.icon = ContextCompat.getDrawable(this, R.mipmap.ic_star_24dp)
        } else {
            val menuItem = menu.findItem(R.id.action_favorite)
            menuItem.icon = ContextCompat.getDrawable(this, R.mipmap.ic_star_border_24dp)
        }
        return true
    }

    private fun showDeleteDialog(item: MenuItem) {
        val builder = AlertDialog.Builder(this)
        // The satellite name is passed as a format argument to the confirmation string.
        builder.setMessage(resources.getString(R.string.are_you_sure_you_want_to_delete_from_the_database, satelliteName))
        builder.setPositiveButton(resources.getString(R.string.delete_satellite), DeleteClickListener())
        builder.setNegativeButton(resources.getString(R.string.Cancel), DismissClickListener)
        val alert = builder.create()
        alert.show()
    }


    // Shows an interstitial on the first visit and on every fifth visit after that.
    private fun maybeShowInterstitial() {
        // With the stored count already raised: 1 shows an ad; 2, 3 and 4 do not; 5, 10 and 15 do.
        if (preferenceStore.satelliteDetailsOpenCount == 1 || preferenceStore.satelliteDetailsOpenCount % 5 == 0) {
            interstitialAd = InterstitialAd(this)
            interstitialAd?.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            var adRequest = AdRequest.Builder().build()
            interstitialAd?.loadAd(adRequest)

            // The ad is shown from the listener as soon as it finishes loading, not when the
            // request is made.
            interstitialAd?.adListener = object : AdListener() {
                override fun onAdLoaded(){
                    interstitialAd?.show()
                }
            }
        }
    }

    /**
     * Builds a popup from popup_no_compass and fills its header and description with the
     * compass-unavailable texts.
     */
    private fun showCompassDialog(applicationContext: Context) {
        var builder = AlertDialog.Builder(this)
        var inflater = getSystemService( Context.LAYOUT_INFLATER_SERVICE )
                as LayoutInflater
        var layout = inflater.inflate(
                R.layout.popup_no_compass,
                findViewById<LinearLayout>(R.id.layout_root)
        )
        var header = layout.findViewById<TextView>(R.id.info_header_text)
        header.setText(R.string.compass_unavailable)

        var description = layout.findViewById<TextView>(R.id.info_description_text)
        description.setText(R.string.compass_unavailable_desc)

        builder.setView(layout)
        var popup = builder.create()
        // The transparent window background and the removed dimming leave only the inflated layout
        // visible over the screen.
        popup.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popup.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        popup.show()
    }

    /**
     * Required by AnimationListener; nothing happens when an animation loop ends.
     */
    override fun onAnimationCompleted(loopNumber: Int) {}

    /**
     * Inner class, so it can reach the activity's realm, preferenceStore and satelliteId.
     */
    inner class DeleteClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, id: Int) {
            // The favourite entry is removed from preferences before the Realm row is deleted, so
            // both stores drop the same id.
            preferenceStore.removeFavorite(satelliteId.toString())
            realm.beginTransaction()
            // Finds the first Satellite whose id equals satelliteId; the !! requires such a row to
            // exist, or the call throws while the transaction is still open.
            var deleteSat = realm.where(Satellite::class.java).equalTo("id", satelliteId).findFirst()
            deleteSat!!.deleteFromRealm()
            realm.commitTransaction()
            // Closes the details screen once the row is gone.
            this@SatelliteDetailsActivity.finish()
        }
    }
    /**
     * A stateless singleton, so one instance serves every delete dialog.
     */
    object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, id: Int) {
            dialog.dismiss()
        }
    }



}
