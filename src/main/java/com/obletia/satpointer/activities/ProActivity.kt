/*
 * Shows the selected satellite's name and position above a bottom navigation bar that switches
 * among four fragments: AR, azimuth, elevation and LNB. getLayoutId sets up the window, then
 * initViews fills in the header, creates the fragments and wires up the tabs. Each tab tap records
 * its index in SessionState.selectedProTab and calls switchFragment, which hides the current
 * fragment and adds or shows the chosen one. Fragments are hidden and kept, never replaced.
 * showInfoDialog reads the same selectedProTab to pick the image and text for the info popup.
 */
package com.obletia.satpointer.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obletia.satpointer.R
import com.obletia.satpointer.base.BaseActivity
import com.obletia.satpointer.sensor.InclinationFragment
import com.obletia.satpointer.sensor.LnbFragment
import com.obletia.satpointer.sensor.ProArFragment
import com.obletia.satpointer.sensor.ProAzimuthFragment
import com.obletia.satpointer.utils.BottomNavigationHelper
import com.obletia.satpointer.utils.SessionState
import kotlinx.android.synthetic.main.activity_pro.*
import kotlinx.android.synthetic.main.popup_info.*

class ProActivity : BaseActivity() {
    // The four fragment fields are filled once in initFragments and reused on every tab switch, so
    // a fragment's instance persists across switches.
    private var arFragment: Fragment? = null
    private var azimuthFragment: Fragment? = null
    private var elevationFragment: Fragment? = null
    private var lnbFragment: Fragment? = null
    // switchFragment hides this fragment before showing another, so it must already be set, which
    // initFragments does.
    private var currentFragment: Fragment? = null

    // requestWindowFeature only takes effect before the content view is set, so this setup has to
    // run before the returned layout is used.
    override fun getLayoutId(): Int {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // On API 21 and above, the status bar can only take colorPrimary if system bar backgrounds
        // are drawn and translucent status is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        return R.layout.activity_pro
    }

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        BottomNavigationHelper.disableShiftMode(bottom_navigation)

        satellite_name?.text = SessionState.instance?.satellite?.name
        // A satellite must be in SessionState, or the !! throws. Negative longitude means west and
        // is shown positive: -30.0 becomes "30.0° W", while 19.2 gives "19.2° E".
        if (SessionState.instance?.satellite?.longitude!! < 0) {
            satellite_position?.text =
                "${SessionState.instance?.satellite?.longitude!! * -1}° W"
        } else {
            satellite_position?.text = "${SessionState.instance?.satellite?.longitude}° E"
        }

        // The application context passed here is used only to get the layout inflater.
        info?.setOnClickListener { showInfoDialog(applicationContext) }
        close?.setOnClickListener {
            finish()
        }
        initFragments()
        // The first item is checked, and the info popup set, to match the AR fragment that
        // initFragments just added.
        bottom_navigation.menu.getItem(0).isChecked = true
        SessionState.instance?.selectedProTab = 0
        // Returning true lets the tapped item display as selected.
        bottom_navigation.setOnNavigationItemSelectedListener { item: MenuItem ->
            when (item.itemId) {
                R.id.action_ar -> {
                    switchFragment(arFragment)
                    // selectedProTab records the active tab for showInfoDialog: 0 is AR, 1
                    // azimuth, 2 elevation, 3 LNB.
                    SessionState.instance?.selectedProTab = 0
                    // onAttach runs at once with the application context, while the fragment
                    // transaction in switchFragment is posted and runs only afterwards.
                    arFragment?.onAttach(applicationContext)
                }
                R.id.action_azimuth -> {
                    switchFragment(azimuthFragment)
                    SessionState.instance?.selectedProTab = 1
                    azimuthFragment?.onAttach(applicationContext)
                }
                R.id.action_elevation -> {
                    switchFragment(elevationFragment)
                    SessionState.instance?.selectedProTab = 2
                    elevationFragment?.onAttach(applicationContext)
                }
                R.id.action_lnb -> {
                    switchFragment(lnbFragment)
                    SessionState.instance?.selectedProTab = 3
                    lnbFragment?.onAttach(applicationContext)
                }
                else -> {
                    // Any other item id is handled exactly like the AR tab.
                    switchFragment(arFragment)
                    SessionState.instance?.selectedProTab = 0
                    arFragment?.onAttach(applicationContext)
                }
            }
            true
        }
    }


    // All four fragments are created up front, but only the AR fragment is added here. The others
    // are added by switchFragment the first time their tab is chosen. The cast requires
    // ProArFragment.create to return a ProArFragment.
    private fun initFragments() {
        arFragment = ProArFragment.create()
        azimuthFragment = ProAzimuthFragment.create()
        elevationFragment = InclinationFragment.newInstance()
        lnbFragment = LnbFragment.newInstance()
        supportFragmentManager.beginTransaction()
            .add(R.id.main_rootLayout, arFragment as ProArFragment)
            .commit()
        currentFragment = arFragment
    }


    private fun switchFragment(fragment: Fragment?) {
        // With a 0 delay, the transaction still runs on a later pass of the main looper, after the
        // tap listener has returned.
        Handler().postDelayed({

            // Re-selecting the shown tab changes nothing. A target that is not yet added is added
            // on top; one already added is just shown again. A null target throws at the !!.
            if (currentFragment != fragment) {
                if (!fragment!!.isAdded) {
                    supportFragmentManager.beginTransaction()
                        .hide(currentFragment!!)
                        .add(R.id.main_rootLayout, fragment)
                        .commit()
                } else {
                    supportFragmentManager.beginTransaction()
                        .hide(currentFragment!!)
                        .show(fragment)
                        .commit()
                }
                currentFragment = fragment
            }
        }, 0)
    }

    private fun showInfoDialog(context: Context) {
        // The builder takes the activity as its context, whereas the inflater comes from the
        // context that was passed in.
        val dialogBuilder = AlertDialog.Builder(this)
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Because a root is passed, inflate attaches the popup to it when it is non-null. The
        // lookups below then search the returned view for the image and text fields.
        val view = layoutInflater.inflate(R.layout.popup_info, layout_root)
        val image = view.findViewById<ImageView>(R.id.image_info)
        val header = view.findViewById<TextView>(R.id.info_header_text)
        val description = view.findViewById<TextView>(R.id.info_description_text)

        // Any selectedProTab outside 0 to 3, including a null session, falls back to the aim
        // image and text, but with the Locate header.
        when (SessionState.instance?.selectedProTab) {
            0 -> {
                image.setImageResource(R.drawable.ic_popup_aim)
                header.text = resources.getString(R.string.locate_the_satellite)
                description.text = resources.getString(R.string.follow_the_arrow_until_you_locate_the_satellite_on_the_screen_if_there_is_not_obstacle_between_your_)
            }
            1 -> {
                image.setImageResource(R.drawable.ic_popup_azimuth)
                header.text = resources.getString(R.string.adjust_azimuth)
                description.text = resources.getString(R.string.use_your_device_to_correctly_set_the_antenna_azimut_rotate_your_device_along_with_your_antenna_until)
            }
            2 -> {
                image.setImageResource(R.drawable.ic_popup_elevation)
                header.text = resources.getString(R.string.adjust_elevation)
                description.text = resources.getString(R.string.you_can_use_the_graduation_behind_your_dish_to_adjust_the_elevation_nevertheless_if_you_cant_find_it)
            }
            3 -> {
                image.setImageResource(R.drawable.ic_popup_polarization)
                header.text = resources.getString(R.string.adjust_polarization)
                description.text = resources.getString(R.string.rotate_the_lnb_skew_to_achieve_the_right_polarization_if_you_cannot_find_a_graduation_on_your_lnb_s)
            }
            else -> {
                image.setImageResource(R.drawable.ic_popup_aim)
                header.text = resources.getString(R.string.Locate)
                description.text = resources.getString(R.string.follow_the_arrow_until_you_locate_the_satellite_on_the_screen_if_there_is_not_obstacle_between_your_)
            }
        }


        dialogBuilder.setView(view)

        val alertDialog = dialogBuilder.create()
        // A transparent window background leaves only the popup layout's own drawing visible
        // around the content.
        alertDialog.window?.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        alertDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND) //to hide background dimming
        alertDialog.show()

    }

}
