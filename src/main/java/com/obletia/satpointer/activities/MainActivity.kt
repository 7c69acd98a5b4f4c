/*
 * Hosts the app's three screens (AR compass view, satellite list and settings) in one container
 * and switches between them from a bottom navigation bar. Fragments are hidden and shown rather
 * than replaced, so each keeps its state. The active page code is written to SessionState.
 * Pressing back asks for a rating until preferences record one; after that it just closes the
 * activity.
 */
package com.obletia.satpointer.activities

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.FirebaseApp
import com.obletia.satpointer.R
import com.obletia.satpointer.base.BaseActivity
import com.obletia.satpointer.sensor.CompassArFragment
import com.obletia.satpointer.sensor.SatellitesFragment
import com.obletia.satpointer.sensor.SettingsFragment
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.SessionState

/**
 * Implements the rating listener so the rating bar inside the custom dialog reports changes
 * directly to this activity.
 */
class MainActivity : BaseActivity(), RatingBar.OnRatingBarChangeListener {

    /**
     * Created in showInitialFragment only when a compass is available, so it stays null otherwise.
     */
    private var arFragment: Fragment? = null
    private var satelliteFragment: Fragment? = null
    private var settingsFragment: Fragment? = null
    /**
     * The fragment now shown; navigateTo hides it and compares it with the target to skip a switch
     * to the same screen.
     */
    private var currentFragment: Fragment? = null
    lateinit var preference: AppPreferences
    private lateinit var alertDialog: AlertDialog
    /**
     * Inflated anew on every showRatingDialog call; onRatingChanged looks up its text view here,
     * so it must be set before any rating change arrives.
     */
    private lateinit var ratingDialogView: View

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    /**
     * The preferences must exist before showInitialFragment and setupBottomNavigation run, because
     * both read isCompassAvailable.
     */
    override fun initViews() {
        FirebaseApp.initializeApp(this)
        preference = AppPreferences(applicationContext)
        preference.incrementRunCounter()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                statusBarColor = ContextCompat.getColor(this@MainActivity, R.color.colorPrimary)
            }
        }

        showInitialFragment()
        setupBottomNavigation()
    }

    // Hide the keyboard when the user touches outside the focused EditText.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

        // Only the initial press is checked. Raw screen coordinates are used because
        // getGlobalVisibleRect fills the rect in the same screen space. For example, a field
        // spanning y 100 to 250 and a touch at rawY 400 counts as outside, so focus is cleared and
        // the keyboard closes.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
        }
        // The event is always passed on, so the touched view still gets its click.
        return super.dispatchTouchEvent(ev)
    }

    private fun setupBottomNavigation() {
        val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        bottomNavigation!!.inflateMenu(R.menu.bottom_navigation)
        // Without a compass the AR fragment is never created, so its menu item is removed to keep
        // it from being selected.
        if (!preference.isCompassAvailable) {
            findViewById<BottomNavigationView>(R.id.bottom_navigation)?.menu?.removeItem(R.id.action_home)
        }

        findViewById<BottomNavigationView>(R.id.bottom_navigation)?.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.action_satellites_list -> {
                    navigateTo(satelliteFragment)
                    // currentPage codes match showInitialFragment: 1 is the AR view, 2 the
                    // satellite list and 3 settings.
                    SessionState.instance?.currentPage = 2
                }
                R.id.action_settings -> {
                    navigateTo(settingsFragment)
                    SessionState.instance?.currentPage = 3
                }
                R.id.action_home -> {
                    navigateTo(arFragment)
                    SessionState.instance?.currentPage = 1
                    arFragment?.onResume()
                }
                else -> {
                    // Fallback for any other item id, choosing the same screen showInitialFragment
                    // would open first.
                    if (preference.isCompassAvailable) {
                        navigateTo(arFragment)
                    } else {
                        navigateTo(satelliteFragment)
                        satelliteFragment?.onAttach(applicationContext)
                    }
                }
            }
            true
        }
    }

    private fun showInitialFragment() {
        satelliteFragment = SatellitesFragment.newInstance()
        settingsFragment = SettingsFragment.newInstance()

        // Only the first screen is added here; the others are added lazily by navigateTo on their
        // first visit.
        if (preference.isCompassAvailable) {
            arFragment = CompassArFragment.newInstance()

            supportFragmentManager.beginTransaction().add(R.id.main_rootLayout, arFragment as CompassArFragment).commit()
            currentFragment = arFragment
            SessionState.instance?.currentPage = 1
        } else {
            supportFragmentManager.beginTransaction().add(R.id.main_rootLayout, satelliteFragment as SatellitesFragment).commit()
            currentFragment = satelliteFragment
            SessionState.instance?.currentPage = 2
        }
    }

    private fun navigateTo(fragment: Fragment?) {
        // The switch runs 100 ms later on a handler bound to the calling thread's looper, which is
        // the main thread for menu callbacks.
        Handler().postDelayed({
            currentFragment?.onDetach()

            // Hide keeps the old fragment in the manager, so returning to it shows the same
            // instance instead of recreating it.
            if (currentFragment!!.isAdded && currentFragment != fragment) {
                // First visit adds the target to the container; later visits only show it.
                if (!fragment!!.isAdded) {
                    supportFragmentManager.beginTransaction().hide(currentFragment!!).add(R.id.main_rootLayout, fragment).commit()
                } else {
                    supportFragmentManager.beginTransaction().hide(currentFragment!!).show(fragment).commit()
                }
                currentFragment = fragment
            }
        }, 100)
    }

    override fun onBackPressed() {
        // Back either opens the rating dialog or, once a rating has been recorded, closes the
        // activity.
        if (!preference.isRated)
            showRatingDialog()
        else
            finish()
    }

    @SuppressLint("InflateParams")
    private fun showRatingDialog() {
        // Inflated with no parent because the dialog supplies its own container; hence the
        // suppressed lint warning.
        ratingDialogView = LayoutInflater.from(this@MainActivity).inflate(R.layout.custom_dialog, null)
        val builder = AlertDialog.Builder(this)
        builder.setTitle(null)
        val btnLater = ratingDialogView.findViewById<Button>(R.id.later)
        // Later closes the activity without setting isRated, so the dialog appears again on the
        // next back press.
        btnLater.setOnClickListener {
            alertDialog.dismiss()
            finish()
        }
        val mRatingBar = ratingDialogView.findViewById<AppCompatRatingBar>(R.id.ratingBar)
        mRatingBar.onRatingBarChangeListener = this
        builder.setView(ratingDialogView)
        alertDialog = builder.create()
        alertDialog.show()
    }

    override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
        // A rating below 4, such as 3.5, shows the message view and keeps the activity open, while
        // 4 or 5 opens the store listing.
        if (rating < 4) {
            val mauvaise_note = ratingDialogView.findViewById<TextView>(R.id.mauvaise_note)
            mauvaise_note.visibility = View.VISIBLE

            val handler = Handler()
            val runnable = Runnable {
                preference.isRated = true
                alertDialog.dismiss()
            }
            // The runnable sets isRated and dismisses the dialog after 3000 ms, so the message
            // stays visible for about three seconds.
            val millis = 3000L
            handler.postAtTime(runnable, SystemClock.uptimeMillis() + millis)
            handler.postDelayed(runnable, millis)

        } else {
            val url = "market://details?id=com.obletia.satpointer"
            // Tries the store app's own URI scheme first; if no activity handles it, the catch
            // opens the same listing in a browser.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                // No store app: the same listing on the web.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obletia.satpointer")))
            }
            // The rating is recorded before finishing, so a later back press closes the activity
            // without the dialog.
            preference.isRated = true
            finish()
            alertDialog.dismiss()
        }
    }
}
