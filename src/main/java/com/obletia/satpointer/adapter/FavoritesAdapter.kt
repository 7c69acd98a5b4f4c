/*
 * Shows the saved satellites as rows with a star, the name, the longitude and a red or green
 * visibility strip, read from the Realm collection handed to the constructor. RecyclerView calls
 * onCreateViewHolder and onBindViewHolder, which forward to createHolder and bindHolder, and
 * getItemCount, which counts that same collection. Binding wires two taps. The row tap puts the
 * satellite into SessionState and opens SatelliteDetailsActivity with its fields as extras. The
 * star tap clears the saved flag in a Realm transaction and then drops the id from AppPreferences.
 * The realm and helper fields are created once in init and shared by every row's listeners.
 */
package com.obletia.satpointer.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obletia.satpointer.R
import com.obletia.satpointer.activities.SatelliteDetailsActivity
import com.obletia.satpointer.model.Satellite
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.ExtraKeys
import com.obletia.satpointer.utils.SessionState
import io.realm.OrderedRealmCollection
import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter
import java.text.NumberFormat
import java.util.Locale

/**
 * Passing true lets the Realm adapter refresh rows by itself when the underlying results change.
 */
class FavoritesAdapter(private val context: Context?, items: OrderedRealmCollection<Satellite>) : RealmRecyclerViewAdapter<Satellite, RecyclerView.ViewHolder>(items, true) {
    private var highlight: Int = 0
    private val numberFormat: NumberFormat
    private var realm: Realm
    /**
     * Holds the stored favourites; here only the star tap uses it, removing the satellite's id as
     * a string after the Realm commit.
     */
    var helper : AppPreferences
    /**
     * The constructor collection, which getItemCount counts; getItem reads the base adapter's
     * data, which stays this same collection because updateData is never called here.
     */
    private val items : OrderedRealmCollection<Satellite>

    init {
        this.items = items

        numberFormat = NumberFormat.getInstance(Locale.ENGLISH)
        numberFormat.minimumFractionDigits = 2
        numberFormat.maximumFractionDigits = 2

        // Used for the write transaction when the favourite star is tapped.
        realm = Realm.getDefaultInstance()
        helper = AppPreferences(context)
    }

    /**
     * Finds the five row views once per inflated layout, so binding only assigns to fields.
     */
    inner class SatelliteViewHolder internal constructor(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        internal val itemLayout: RelativeLayout
        internal val satelliteName: TextView
        internal val positionText: TextView
        internal val favoriteButton: ImageView
        internal val visibilityView: View

        init {
            itemLayout = itemView.findViewById<RelativeLayout>(R.id.satellite_item)
            satelliteName = itemView.findViewById<TextView>(R.id.satellite_name)
            positionText = itemView.findViewById<TextView>(R.id.satellite_position)
            favoriteButton = itemView.findViewById<ImageView>(R.id.add_favorite)
            visibilityView = itemView.findViewById<View>(R.id.visibility_view)
        }
    }

    /**
     * Inflates item_list_satellites against the parent for its layout parameters, with
     * attachToRoot false because RecyclerView adds the row itself; i is not used.
     */
    fun createHolder(parent: ViewGroup, i: Int): SatelliteViewHolder {

        val itemView = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_list_satellites, parent, false)
        return SatelliteViewHolder(itemView)

    }

    /**
     * Every holder comes from createHolder, so the cast in onBindViewHolder always holds.
     */
    override fun onCreateViewHolder(group: ViewGroup, i: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return createHolder(group, i)
    }

    /**
     * Precondition: i is a valid position holding a satellite, since the !! uses below throw when
     * getItem returns null. Every view and both listeners are set on each call because a recycled
     * holder keeps whatever the last satellite left.
     */
    @SuppressLint("SetTextI18n")
    fun bindHolder(holder: SatelliteViewHolder, i: Int) {
        val satellite = getItem(i)

        val elevation = satellite?.elevation
        val isFavorite = satellite?.isSaved
        // A saved satellite gets the yellow star, any other gets the plain icon; both branches set
        // it because views are recycled.
        if (isFavorite!!) {
            holder.favoriteButton.setBackgroundResource(R.mipmap.ic_star_yellow_500_24dp)
        } else {
            holder.favoriteButton.setBackgroundResource(R.mipmap.ic_favorite)
        }

        holder.satelliteName.text =  satellite!!.name

        // West longitudes are stored as negatives and shown with the sign dropped: -12.5 shows as
        // "12.5° W", while 0 shows as "0.0° E".
        if (satellite.longitude < 0){
            holder.positionText.text = (satellite.longitude * -1).toString() + "° W"
        } else {
            holder.positionText.text = satellite.longitude.toString() + "° E"
        }


        // Below 5 degrees of elevation the row is marked red, otherwise green, so exactly 5 counts
        // as green.
        highlight = if (elevation!! < 5) {
            holder.visibilityView.setBackgroundColor(Color.RED)
            -1
        } else {
            holder.visibilityView.setBackgroundColor(Color.GREEN)
            1
        }

        // Setting the listener on every bind replaces the old one, so a recycled row opens the
        // satellite it now shows.
        holder.itemLayout.setOnClickListener {
            val intent = Intent(context, SatelliteDetailsActivity::class.java)
            // The satellite is put in the session before launch, and the same fields also travel
            // as extras for the details screen.
            SessionState.instance?.satellite = satellite
            intent.putExtra(ExtraKeys.SATELLITE_ID, satellite.id)
            intent.putExtra(ExtraKeys.SATELLITE_NAME, satellite.name)
            intent.putExtra(ExtraKeys.SATELLITE_LONGITUDE, satellite.longitude)
            intent.putExtra(ExtraKeys.SATELLITE_AZIMUTH, satellite.azimuth)
            intent.putExtra(ExtraKeys.SATELLITE_ELEVATION, satellite.elevation)
            intent.putExtra(ExtraKeys.SATELLITE_POLARIZATION, satellite.tilt)
            intent.putExtra(ExtraKeys.SATELLITE_FAVORITE, satellite.isSaved)
            // With a null context the ?. call skips the launch.
            context?.startActivity(intent)
        }

        holder.favoriteButton.setOnClickListener {
            // A managed Realm object may only be changed inside a transaction. This tap only ever
            // clears the saved flag, and the stored favourite entry keyed by the id string is
            // removed after the commit.
            realm.beginTransaction()
            satellite.setFavorite(false)
            realm.commitTransaction()
            helper.removeFavorite(satellite.id.toString())
        }
    }

    override fun onBindViewHolder(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, i: Int) {
        bindHolder(viewHolder as SatelliteViewHolder, i)
    }

    override fun getItemCount(): Int {

        return items.size

    }
}
