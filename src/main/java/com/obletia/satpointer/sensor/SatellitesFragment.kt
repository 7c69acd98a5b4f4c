/*
 * Lists the satellites stored in a Realm database in a searchable list, with a second tab for
 * favorites, and lets premium users add their own satellite through a dialog. On view creation it
 * opens the Realm, loads an ad and queries the favorites at once, then posts a 500 ms delayed task
 * that builds the main list and attaches the search listener; destroying the view cancels that
 * task and closes the Realm. The `visible` flag chooses between every satellite and only those at
 * an elevation of 5 or more, and the eye icon flips it and rebuilds the list. The segmented
 * control and the search box decide which list shows and whether the add and eye icons are
 * enabled. In the add dialog, ViewTextWatcher keeps three 0/1 flags, and OK is enabled only while
 * all three are 1.
 */
package com.obletia.satpointer.sensor

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.obletia.satpointer.R
import com.obletia.satpointer.activities.InAppPurchaseActivity
import com.obletia.satpointer.adapter.FavoritesAdapter
import com.obletia.satpointer.adapter.SatellitesAdapter
import com.obletia.satpointer.base.BaseFragment
import com.obletia.satpointer.model.Satellite
import com.obletia.satpointer.utils.AppPreferences

import info.hoang8f.android.segmented.SegmentedGroup

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort

import java.util.ArrayList

class SatellitesFragment : BaseFragment() {

    /**
     * Stays null until the delayed task runs loadSatellites, and each later call replaces it with
     * a new adapter; the search watcher and the favorites change listener both use it.
     */
    var satellitesAdapter: SatellitesAdapter? = null
    private lateinit var favoritesAdapter: FavoritesAdapter
    private lateinit var realm: Realm
    private val handler = Handler()
    /**
     * Reassigned by every loadSatellites call to live Realm results sorted by ascending longitude,
     * filtered or not according to `visible`.
     */
    private lateinit var satellites: RealmResults<Satellite>
    /**
     * Assigned by loadFavorites inside onViewCreated before the segmented listener is set, so the
     * favorites branch can read it.
     */
    private lateinit var favoriteSatellites: RealmResults<Satellite>
    private lateinit var satNameInput: EditText
    private lateinit var satPositionInput: EditText
    private lateinit var satDecimalPositionInput: EditText
    /**
     * Written only by the spinner's selection listener and read by the OK handler to choose the
     * sign of the position.
     */
    lateinit var satDirection: String
    lateinit var spinner: Spinner
    lateinit var dialog: AlertDialog
    lateinit var preferences: AppPreferences
    /**
     * Each of these three flags is 1 while its dialog field passes its check and 0 otherwise; OK
     * needs their sum to be 3, and both dialog buttons reset them to 0.
     */
    var nameValid = 0
    var positionValid = 0
    var decimalValid = 0
    private lateinit var analytics: FirebaseAnalytics

    /**
     * When true, the list holds only satellites with elevation of at least 5; when false, it holds
     * all of them. It also chooses between the on and off icon variants.
     */
    var visible = true

    companion object {
        fun newInstance(): SatellitesFragment = SatellitesFragment()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_satellites
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The progress spinner stays visible until loadSatellites hides it at the end of the
        // delayed task.
        val pBar = requireView().findViewById<ProgressBar>(R.id.circular_progress)
        pBar?.visibility = ProgressBar.VISIBLE

        analytics = FirebaseAnalytics.getInstance(context!!)

        realm = Realm.getDefaultInstance()

        val adRequest = AdRequest.Builder().build()
        requireView().findViewById<AdView>(R.id.adView)?.loadAd(adRequest)

        preferences = AppPreferences(activity)

        // Until this runs, satellitesAdapter is null and the search box has no watcher. The task
        // tints the spinner, fills the list, and only then adds the watcher that needs the
        // adapter.
        handler.postDelayed({
            getView()?.findViewById<ProgressBar>(R.id.circular_progress)?.indeterminateDrawable?.setColorFilter(Color.parseColor("#FF1744"), PorterDuff.Mode.SRC_ATOP)
            loadSatellites()
            addSearchListener()
        }, 500)

        loadFavorites()

        // "All" re-enables the add and eye icons, picking the eye icon by `visible`, and shows the
        // main list and search box. "Favorites" greys both icons out, makes them unclickable and
        // shows the favorites container in their place.
        requireView().findViewById<SegmentedGroup>(R.id.segmented_group).setOnCheckedChangeListener { group, checkedId ->

            when (checkedId) {
                R.id.all -> {
                    if (!visible) {
                        requireView().findViewById<ImageView>(R.id.satellite_visibility).setBackgroundResource(R.mipmap.ic_visibility_off)
                    } else {
                        requireView().findViewById<ImageView>(R.id.satellite_visibility).setBackgroundResource(R.mipmap.ic_visibility_on)
                    }

                    getView()?.findViewById<ImageView>(R.id.satellite_add)?.setBackgroundResource(R.mipmap.ic_add)
                    getView()?.findViewById<ImageView>(R.id.satellite_add)?.isClickable = true
                    getView()?.findViewById<ImageView>(R.id.satellite_visibility)?.isClickable = true

                    getView()?.findViewById<RecyclerView>(R.id.satellites_recycler)?.visibility = RecyclerView.VISIBLE
                    getView()?.findViewById<RelativeLayout>(R.id.favorites_container)?.visibility = RelativeLayout.GONE

                    getView()?.findViewById<EditText>(R.id.satellite_search)?.visibility = EditText.VISIBLE

                    getView()?.findViewById<LinearLayout>(R.id.empty_fav)?.visibility = LinearLayout.INVISIBLE
                }
                R.id.favorites -> {
                    if (!visible) {
                        getView()?.findViewById<ImageView>(R.id.satellite_visibility)?.setBackgroundResource(R.mipmap.ic_visibility_off_disabled)
                    } else {
                        getView()?.findViewById<ImageView>(R.id.satellite_visibility)?.setBackgroundResource(R.mipmap.ic_visibility_on_disabled)
                    }

                    getView()?.findViewById<ImageView>(R.id.satellite_add)?.setBackgroundResource(R.mipmap.ic_add_disabled)
                    getView()?.findViewById<ImageView>(R.id.satellite_add)?.isClickable = false
                    getView()?.findViewById<ImageView>(R.id.satellite_visibility)?.isClickable = false

                    requireView().findViewById<RelativeLayout>(R.id.favorites_container).visibility = RelativeLayout.VISIBLE

                    // The empty placeholder shows only when there are no favorites, for example
                    // after the last one is unmarked.
                    if (favoriteSatellites.size > 0) {
                        getView()?.findViewById<LinearLayout>(R.id.empty_fav)?.visibility = LinearLayout.INVISIBLE
                    } else {
                        getView()?.findViewById<LinearLayout>(R.id.empty_fav)?.visibility = LinearLayout.VISIBLE
                    }

                    // Realm calls this whenever the favorite results change, so the placeholder
                    // follows the count, and the main list is redrawn as well.
                    favoriteSatellites.addChangeListener(object : RealmChangeListener<RealmResults<Satellite>> {
                        override fun onChange(t: RealmResults<Satellite>?) {

                            if (t?.size!! > 0) {
                                getView()?.findViewById<LinearLayout>(R.id.empty_fav)?.visibility = LinearLayout.INVISIBLE
                            } else {
                                getView()?.findViewById<LinearLayout>(R.id.empty_fav)?.visibility = LinearLayout.VISIBLE
                            }

                            satellitesAdapter?.notifyDataSetChanged()
                        }
                    })

                    getView()?.findViewById<RecyclerView>(R.id.satellites_recycler)?.visibility = RecyclerView.GONE
                    getView()?.findViewById<EditText>(R.id.satellite_search)?.visibility = EditText.GONE
                }
            }
        }

        // Flips the filter and runs the query again; loadSatellites also swaps the eye icon to
        // match the new state.
        requireView().findViewById<ImageView>(R.id.satellite_visibility).setOnClickListener {
            visible = !visible
            loadSatellites()
        }

        requireView().findViewById<ImageView>(R.id.satellite_add).setOnClickListener {
            // Premium users get a select_content analytics event tagged AddSatellite and then the
            // dialog; other users are sent to the purchase screen with source "addsatellite".
            if (preferences.isPremium){
                val bundle = Bundle()
                bundle.putString("AddSatellite", "true")

                analytics.logEvent("select_content", bundle)

                showAddDialog()
            } else {
                val intent = Intent(activity, InAppPurchaseActivity::class.java)
                intent.putExtra("source", "addsatellite")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                startActivity(intent)
            }

        }
    }

    /**
     * Rebuilds the query and adapter from scratch. For example, a satellite stored with elevation
     * 3.2 appears only while `visible` is false, because the true branch keeps only elevation of 5
     * or more.
     */
    private fun loadSatellites() {

        if (!visible) {
            satellites = realm
                .where(Satellite::class.java)
                .sort("longitude", Sort.ASCENDING)
                .findAll()
            view?.findViewById<ImageView>(R.id.satellite_visibility)?.setBackgroundResource(R.mipmap.ic_visibility_off)
        }  else {
            satellites = realm
                .where(Satellite::class.java)
                .greaterThanOrEqualTo("elevation", 5f)
                .sort("longitude", Sort.ASCENDING)
                .findAll()
            view?.findViewById<ImageView>(R.id.satellite_visibility)?.setBackgroundResource(R.mipmap.ic_visibility_on)
        }

        satellitesAdapter = SatellitesAdapter(context as AppCompatActivity?, satellites)
        view?.findViewById<RecyclerView>(R.id.satellites_recycler)?.adapter = satellitesAdapter

        val pBar = view?.findViewById<ProgressBar>(R.id.circular_progress)
        // Hides the progress spinner that onViewCreated showed, now that the list has an adapter.
        pBar?.visibility = ProgressBar.GONE
    }

    /**
     * Queries satellites whose isFavorite is true, sorted by longitude like the main list, and
     * binds them to the favorites recycler. The results are live, so later changes show without
     * querying again.
     */
    private fun loadFavorites() {
        favoriteSatellites = realm
            .where(Satellite::class.java)
            .equalTo("isFavorite", true)
            .sort("longitude", Sort.ASCENDING)
            .findAll()

        favoritesAdapter = FavoritesAdapter(context, favoriteSatellites)
        view?.findViewById<RecyclerView>(R.id.favorites_satellites_recycler)?.adapter = favoritesAdapter
    }

    private fun addSearchListener() {
        view?.findViewById<EditText>(R.id.satellite_search)?.addTextChangedListener(object : TextWatcher {

            override fun onTextChanged(query: CharSequence, start: Int, before: Int, count: Int) {
                // Posts the filtering to the main thread's queue instead of running it inline. The
                // adapter is set by then, because the delayed task calls loadSatellites before it
                // adds this watcher.
                Handler().post { satellitesAdapter!!.getFilter().filter(query) }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // A non-empty query greys out and locks the add and eye icons; clearing the box
                // restores the enabled icon that matches `visible`.
                if (s.toString().length != 0){

                    if (!visible) {
                        view?.findViewById<ImageView>(R.id.satellite_visibility)?.setBackgroundResource(R.mipmap.ic_visibility_off_disabled)
                    } else {
                        view?.findViewById<ImageView>(R.id.satellite_visibility)?.setBackgroundResource(R.mipmap.ic_visibility_on_disabled)
                    }

                    view?.findViewById<ImageView>(R.id.satellite_add)?.setBackgroundResource(R.mipmap.ic_add_disabled)
                    view?.findViewById<ImageView>(R.id.satellite_add)?.isClickable = false
                    view?.findViewById<ImageView>(R.id.satellite_visibility)?.isClickable = false

                } else {

                    if (!visible) {
                        view?.findViewById<ImageView>(R.id.satellite_visibility)?.setBackgroundResource(R.mipmap.ic_visibility_off)
                    } else {
                        view?.findViewById<ImageView>(R.id.satellite_visibility)?.setBackgroundResource(R.mipmap.ic_visibility_on)
                    }

                    view?.findViewById<ImageView>(R.id.satellite_add)?.setBackgroundResource(R.mipmap.ic_add)
                    view?.findViewById<ImageView>(R.id.satellite_add)?.isClickable = true
                    view?.findViewById<ImageView>(R.id.satellite_visibility)?.isClickable = true
                }
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Intentionally saves no state.
    }

    /**
     * Inflates the dialog view with no parent, since the dialog supplies its own container.
     */
    @SuppressLint("InflateParams")
    private fun showAddDialog() {
        val builder = AlertDialog.Builder(activity!!)
        val inflater = activity!!.layoutInflater
        builder.setTitle(resources.getString(R.string.add_satellite))
        val dialogLayout = inflater.inflate(R.layout.add_sat_view, null)
        builder.setView(dialogLayout)

        // The spinner offers East and then West; the OK handler compares only against the West
        // string.
        val items = ArrayList<String>()
        items.add(resources.getString(R.string.EAST))
        items.add(resources.getString(R.string.WEST))

        spinner = dialogLayout.findViewById(R.id.spinner1)
        satNameInput = dialogLayout.findViewById(R.id.satellite_name)
        satPositionInput = dialogLayout.findViewById(R.id.satellite_position)
        satDecimalPositionInput = dialogLayout.findViewById(R.id.decimal_satellite_position)

        // One watcher class serves all three fields and tells them apart by view id.
        satNameInput.addTextChangedListener(ViewTextWatcher(satNameInput))
        satPositionInput.addTextChangedListener(ViewTextWatcher(satPositionInput))
        satDecimalPositionInput.addTextChangedListener(ViewTextWatcher(satDecimalPositionInput))

        val adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                satDirection = spinner.selectedItem.toString()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        builder.setPositiveButton(resources.getString(R.string.OK), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {

                // The whole-degree and decimal fields are joined with a dot, for example "13" and
                // "5" give "13.5".
                val fullNumber = satPositionInput.text.toString() + "." + satDecimalPositionInput.text.toString()

                // The id is one above the highest stored id (0 when none is stored), so no
                // stored satellite has it.
                val id = (realm.where(Satellite::class.java).sort("id", Sort.DESCENDING).findFirst()?.id ?: -1) + 1
                var sat: Satellite
                val position: Float
                // West positions are stored negative and East positive: 13.5 West becomes -13.5.
                // The check ignores case and uses the localized West string.
                if (satDirection.equals(resources.getString(R.string.WEST), ignoreCase = true)) {
                    position = -(fullNumber.toFloat())

                    sat = Satellite(id, satNameInput.text.toString(), position)
                } else {
                    position = fullNumber.toFloat()

                    sat = Satellite(id, satNameInput.text.toString(), position)
                }
                // Elevation, azimuth and tilt are worked out from the user's stored latitude and
                // longitude before the satellite is saved.
                sat.calculateElevation(preferences.latitude, preferences.longitude, position)
                sat.calculateAzimuth(preferences.latitude, preferences.longitude, position)
                sat.calculateTilt(preferences.latitude, preferences.longitude, position)


                // The write runs inside a transaction; the live satellite and favorite results
                // then include the new row.
                realm.beginTransaction()
                realm.copyToRealm(sat)
                realm.commitTransaction()

                // The next dialog starts with empty fields, so the flags go back to 0 to match
                // them.
                nameValid = 0
                positionValid = 0
                decimalValid = 0

            }
        })

        builder.setNegativeButton(resources.getString(R.string.Cancel), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.cancel()

                nameValid = 0
                positionValid = 0
                decimalValid = 0

            }
        })

        // The dialog is shown before its positive button is fetched, because AlertDialog creates
        // its buttons only when shown. Making it non-cancelable leaves OK and Cancel as the only
        // ways to close it.
        dialog = builder.create()
        dialog.show()

        dialog.setCancelable(false)

        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // OK starts disabled and stays disabled until the watchers see all three fields pass.
        positiveButton.isEnabled = false
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The list waiting to load goes with the view, before the Realm it reads is closed.
        handler.removeCallbacksAndMessages(null)
        realm.close()
    }

    /**
     * Each instance is bound to one input field. After every edit it updates that field's flag and
     * sets OK enabled only while the three flags add up to 3.
     */
    private inner class ViewTextWatcher(private val view: View) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(editable: Editable) {
            val text = editable.toString()
            when (view.id) {
                R.id.satellite_name -> {
                    nameValid = if (text.isNotEmpty()) 1 else 0
                    val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    positiveButton.isEnabled = nameValid + positionValid + decimalValid == 3
                }
                R.id.satellite_position -> {
                    // The whole-degree part must be non-empty and below 180: "179" sets 1 and
                    // "180" sets 0.
                    positionValid = if (text.isNotEmpty() && Integer.parseInt(text) < 180) 1 else 0
                    val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    positiveButton.isEnabled = nameValid + positionValid + decimalValid == 3
                }
                R.id.decimal_satellite_position -> {
                    // The decimal part needs only to be non-empty, so any digits after the dot are
                    // accepted.
                    decimalValid = if (text.isNotEmpty()) 1 else 0
                    val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    positiveButton.isEnabled = nameValid + positionValid + decimalValid == 3
                }
            }
        }
    }
}
