/*
 * Builds the settings tab from AppPreferences. Two rows open LocationActivity, flagged with a
 * "settings" extra, and SatelliteLabelActivity. Two switches write the horizon and favourites-only
 * flags straight back to preferences. onViewCreated creates preferences and wires the views, and
 * onResume, which runs after it, refreshes the location and label texts.
 */
package com.obletia.satpointer.sensor

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.obletia.satpointer.R
import com.obletia.satpointer.activities.LocationActivity
import com.obletia.satpointer.activities.SatelliteLabelActivity
import com.obletia.satpointer.base.BaseFragment
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.GeoUtils

/**
 * The settings tab: the location, the satellite label, the horizon line and the favourites-only
 * AR view.
 */
class SettingsFragment : BaseFragment() {
    /**
     * Set in onViewCreated; onResume reads it, which works because onResume comes after the view
     * is created.
     */
    lateinit var preferences: AppPreferences

    companion object {
        fun newInstance(): SettingsFragment = SettingsFragment()
    }

    override fun getLayoutId() = R.layout.fragment_settings

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferences = AppPreferences(context)
        view.findViewById<RelativeLayout>(R.id.location_layout).setOnClickListener {
            val intent = Intent(context, LocationActivity::class.java)
            intent.putExtra("settings", true)
            startActivity(intent)
        }
        view.findViewById<RelativeLayout>(R.id.satellite_label_layout).setOnClickListener {
            startActivity(Intent(context, SatelliteLabelActivity::class.java))
        }
        val horizon = view.findViewById<CompoundButton>(R.id.horizon_display)
        // Each switch gets its stored value before its listener is attached, so loading the state
        // writes nothing back.
        horizon.isChecked = preferences.isHorizonVisible
        horizon.setOnCheckedChangeListener { _, checked -> preferences.isHorizonVisible = checked }
        val onlyFavorites = view.findViewById<CompoundButton>(R.id.only_favorites)
        onlyFavorites.isChecked = preferences.isOnlyFavorites
        onlyFavorites.setOnCheckedChangeListener { _, checked -> preferences.isOnlyFavorites = checked }
    }

    override fun onResume() {
        super.onResume()
        // The place and the label may have changed on the screens this tab opens.
        val place = if (preferences.isAutoLocation) {
            "${GeoUtils.formatLatitude(preferences.latitude)}, ${GeoUtils.formatLongitude(preferences.longitude)}"
        } else {
            "${preferences.cityName}, ${preferences.countryName}"
        }
        // With automatic location on, the text is the formatted coordinates; otherwise it is the
        // stored city and country names.
        requireView().findViewById<TextView>(R.id.location_mode).text = place
        val labels = arrayOf(R.string.satellite_name, R.string.satellite_position, R.string.Both)
        // getOrElse guards the stored index: 0, 1 and 2 pick name, position and both, and any
        // other value, such as 3 or -1, falls back to the name label.
        requireView().findViewById<TextView>(R.id.satellite_label_value).setText(labels.getOrElse(preferences.satelliteDisplayLabel) { labels[0] })
    }
}
