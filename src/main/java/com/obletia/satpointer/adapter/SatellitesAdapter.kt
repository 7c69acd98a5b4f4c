/*
 * Fills the main satellite list with rows showing a star, the name, the longitude as degrees east
 * or west, and a visibility strip in red or the app's green. A star tap goes through
 * toggleFavorite, which keeps Realm, AppPreferences and the icon in step. A row tap hands the
 * satellite to SatelliteDetailsActivity and logs a Firebase Analytics event. Search goes through
 * getFilter, whose SatelliteFilter skips the background step and calls filterByName when results
 * are published. The realm opened at construction serves both the transactions and the name
 * queries.
 */
package com.obletia.satpointer.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.obletia.satpointer.R
import com.obletia.satpointer.activities.SatelliteDetailsActivity
import com.obletia.satpointer.model.Satellite
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.ExtraKeys
import com.obletia.satpointer.utils.SessionState
import io.realm.Case
import io.realm.OrderedRealmCollection
import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter
import io.realm.Sort
import java.util.Locale

/**
 * Lists satellites from Realm. The base adapter is given itemList with auto-update on, and
 * binding, clicks and getItemCount all read `satellites`, which filterByName replaces with a new
 * query result that the base adapter then follows.
 */
class SatellitesAdapter(
    activityContext: AppCompatActivity?,
    itemList: OrderedRealmCollection<Satellite>
) : RealmRecyclerViewAdapter<Satellite, SatellitesAdapter.SatelliteViewHolder>(itemList, true), Filterable {

    /**
     * Nullable list that every read unwraps with !!; it starts as the constructor collection, and
     * only filterByName replaces it, always with a longitude-sorted query result.
     */
    private var satellites: List<Satellite>? = itemList
    private val context: Context? = activityContext
    private var visibilityState = 0
    /**
     * Opened once on the constructing thread; a Realm instance is bound to the thread that opened
     * it, so the transactions and queries here must run on that thread too.
     */
    private var realm: Realm = Realm.getDefaultInstance()
    /**
     * Keeps favourite ids as strings; toggleFavorite adds or removes them alongside the Realm
     * flag.
     */
    private var preferences = AppPreferences(context)
    /**
     * A null activityContext throws here, so the adapter cannot be built without one.
     */
    private var analytics = FirebaseAnalytics.getInstance(context!!)



    /**
     * Flips isSaved between realm.beginTransaction() and realm.commitTransaction(). In the same
     * branch it updates the preferences favorite, keyed by the id as a string, and the star icon,
     * so all three stay in step.
     */
    private fun toggleFavorite(satellite: Satellite, holder: SatelliteViewHolder) {
        realm.beginTransaction()
        // Reads the flag inside the open transaction and writes its opposite. An unsaved satellite
        // tapped twice ends unsaved, with its id added on the first tap and removed on the second.
        if (satellite.isSaved) {
            satellite.setFavorite(false)
            holder.favoriteView.setBackgroundResource(R.mipmap.ic_favorite)
            preferences.removeFavorite(satellite.id.toString())
        } else {
            satellite.setFavorite(true)
            holder.favoriteView.setBackgroundResource(R.mipmap.ic_star_yellow_500_24dp)
            preferences.addFavorite(satellite.id.toString())
        }
        realm.commitTransaction()
    }

    /**
     * Inflates item_list_satellites with attachToRoot false, leaving it to RecyclerView to add the
     * row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SatelliteViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_list_satellites, parent, false)
        return SatelliteViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: SatelliteViewHolder, position: Int) {
        // Position indexes `satellites`, so getItemCount must count the same list.
        val sat = satellites!![position]
        val elevation = sat.elevation

        if (sat.isSaved) {
            holder.favoriteView.setBackgroundResource(R.mipmap.ic_star_yellow_500_24dp)
        } else {
            holder.favoriteView.setBackgroundResource(R.mipmap.ic_favorite)
        }
        holder.nameView.text = sat.name

        val longitude = sat.longitude
        // West longitudes are shown without their sign: -15.0 shows as "15.0° W". Zero counts as
        // east.
        if (longitude < 0) {
            holder.positionView.text = "${longitude*-1}° W"
        } else {
            holder.positionView.text = "${longitude}° E"
        }

            // Rebound on every bind so the listener captures the current sat and holder rather
            // than those of the row's previous use.
            holder.favoriteView.setOnClickListener {
                toggleFavorite(sat, holder)
            }

        // Elevation below 5 shows red and 5 or more shows green.
        if (elevation < 5) {
            holder.visibilityView.setBackgroundColor(Color.RED)
            visibilityState = -1
        } else {
            // The green comes from R.color.greenColor, resolved through context, while the red is
            // the framework constant.
            holder.visibilityView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.greenColor))
            visibilityState = 1
        }
        holder.layout.setOnClickListener {
            val intent = Intent(context, SatelliteDetailsActivity::class.java)
            // The details screen gets the satellite twice: through SessionState and as separate
            // extras.
            SessionState.instance?.satellite = satellites!![position]
            intent.putExtra(ExtraKeys.SATELLITE_ID, sat.id)
            intent.putExtra(ExtraKeys.SATELLITE_NAME, sat.name)
            intent.putExtra(ExtraKeys.SATELLITE_LONGITUDE, sat.longitude)
            intent.putExtra(ExtraKeys.SATELLITE_AZIMUTH, sat.azimuth)
            intent.putExtra(ExtraKeys.SATELLITE_ELEVATION, sat.elevation)
            intent.putExtra(ExtraKeys.SATELLITE_POLARIZATION, sat.tilt)
            intent.putExtra(ExtraKeys.SATELLITE_FAVORITE, sat.isSaved)
            // This flag lets startActivity launch even when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context?.startActivity(intent)


            val bundle = Bundle()
            bundle.putString("Satellite_selected", sat.name)

            // Logs which satellite name was opened.
            analytics.logEvent("select_content", bundle)

        }

    }

    inner class SatelliteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val layout: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.satellite_item)
        val nameView: TextView  = itemView.findViewById<TextView>(R.id.satellite_name)
        val positionView: TextView = itemView.findViewById<TextView>(R.id.satellite_position)
        val favoriteView: ImageView = itemView.findViewById<ImageView>(R.id.add_favorite)
        val visibilityView: View = itemView.findViewById<View>(R.id.visibility_view)
    }

    /**
     * performFiltering runs on a worker thread and publishResults on the UI thread, so leaving the
     * work to the second keeps the query on the thread that opened realm.
     */
    inner class SatelliteFilter(private val adapter: SatellitesAdapter) : Filter() {
        // The actual filtering is a Realm query run in publishResults
        override fun performFiltering(constraint: CharSequence): FilterResults {
            return FilterResults()
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            adapter.filterByName(constraint.toString())
        }
    }

    /**
     * Example: "  Astra " becomes "astra" and matches "Astra 1" as well as "ASTRA 2"; the trim
     * drops spaces and control characters at both ends.
     */
    fun filterByName(newText: String? ) {

        // Lowercased and trimmed. Null, empty or whitespace-only text loads every satellite.
        val text = newText?.lowercase(Locale.getDefault())?.trim { it <= ' ' }

        // Both branches yield RealmResults, an OrderedRealmCollection, which the cast in the
        // updateData call relies on.
        satellites = if(text.isNullOrEmpty()) {
            realm.where(Satellite::class.java).sort("longitude", Sort.ASCENDING).findAll()
        } else {

            // The name match ignores case. Both branches sort by longitude ascending, so the list
            // runs west to east.
            realm.where(Satellite::class.java).contains("name", text, Case.INSENSITIVE).sort("longitude", Sort.ASCENDING).findAll()
        }

        // The whole list object is replaced, and the base adapter follows it, so every row is
        // rebound now and on each later change to the new result.
        updateData(satellites as OrderedRealmCollection<Satellite>)
    }

    /**
     * After filterByName this is the size of the new query result, the same collection that
     * updateData handed to the base adapter.
     */
    override fun getItemCount(): Int {
        return satellites!!.size
    }

    /**
     * Returns a new SatelliteFilter on each call; it holds nothing but the adapter reference.
     */
    override fun getFilter(): Filter {
        return SatelliteFilter(this)
    }
}
