/*
 * Lists country names in a RecyclerView and opens CitiesActivity when a row is tapped, passing the
 * chosen name as the "country" extra. It also gives RVFastScroller a section label for each
 * position: the first letter of that country's name. Holders come only from createHolder, so the
 * cast in onBindViewHolder holds.
 */
package com.obletia.satpointer.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obletia.satpointer.R
import com.obletia.satpointer.activities.CitiesActivity
import com.obletia.satpointer.model.Country
import com.obletia.satpointer.utils.RVFastScroller
import java.text.NumberFormat
import java.util.Locale

class CountryAdapter(var context: Context, private val countries: List<Country>) : androidx.recyclerview.widget.RecyclerView.Adapter<RecyclerView.ViewHolder>(), RVFastScroller.SectionNameProvider {
    private val numberFormat: NumberFormat

    init {

        numberFormat = NumberFormat.getInstance(Locale.ENGLISH)
        numberFormat.minimumFractionDigits = 2
        numberFormat.maximumFractionDigits = 2
    }

    inner class CountryViewHolder internal constructor(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        /**
         * The whole row is the click target, not just the name text.
         */
        internal var itemLayout: RelativeLayout
        internal val countryName: TextView

        init {
            itemLayout = itemView.findViewById<RelativeLayout>(R.id.item_id)
            countryName = itemView.findViewById<TextView>(R.id.county_name)
        }
    }

    /**
     * Never throws. It returns the literal string "null" for an out-of-range index, a null name or
     * an empty name. For example, "Brazil" gives "B" and index -1 gives "null".
     */
    override fun getSectionName(i: Int): String {
        return if ((i < 0 || i >= countries.size)) "null" else {
            val s = countries[i].name
            return if (s != null) (if ((s.isNotEmpty())) s.substring(0, 1) else "null") else "null"
        }
    }

    fun createHolder(parent: ViewGroup, i: Int): CountryViewHolder {

        val itemView = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_list_countries, parent, false)
        return CountryViewHolder(itemView)

    }

    override fun onCreateViewHolder(group: ViewGroup, i: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return createHolder(group, i)
    }

    /**
     * The click handler reads countries[position] using the position captured at bind time, so the
     * list must not change order without the rows being rebound.
     */
    fun bindHolder(holder: CountryViewHolder, position: Int) {
        val country = countries[position]

        holder.countryName.text = country.name

        // Each bind replaces the row's previous listener, so a reused holder opens the country it
        // currently shows.
        holder.itemLayout.setOnClickListener {
            val intent = Intent(context, CitiesActivity::class.java)
            intent.putExtra("country", countries[position].name)
            // Needed because context may not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }


    override fun onBindViewHolder(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, i: Int) {
        bindHolder(viewHolder as CountryViewHolder, i)
    }

    override fun getItemCount(): Int {

        return countries.size

    }
}
