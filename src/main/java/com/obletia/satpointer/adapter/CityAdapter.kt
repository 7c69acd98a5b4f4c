/*
 * Shows a list of City names in a RecyclerView, one row per city, reusing the country row layout.
 * onCreateViewHolder and onBindViewHolder only forward to the typed createHolder and bindHolder,
 * so the row logic lives in those two methods. The row count comes straight from the list passed
 * to the constructor.
 */
package com.obletia.satpointer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obletia.satpointer.R
import com.obletia.satpointer.model.City
import com.obletia.satpointer.utils.AppPreferences
import java.text.NumberFormat
import java.util.Locale

class CityAdapter(private val context: Context, private val cities: List<City>) : androidx.recyclerview.widget.RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    private val numberFormat: NumberFormat
    private var helper: AppPreferences

    init {

        numberFormat = NumberFormat.getInstance(Locale.ENGLISH)
        numberFormat.minimumFractionDigits = 2
        numberFormat.maximumFractionDigits = 2
        helper = AppPreferences(context)
    }

    /**
     * Looks up the name view once per inflated row, so each later bind only sets the text.
     */
    inner class CityViewHolder internal constructor(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        internal val cityName: TextView

        init {
            cityName = itemView.findViewById<TextView>(R.id.county_name)
        }
    }

    /**
     * The view type argument is ignored and every row uses one layout. Passing false for
     * attachToRoot leaves attaching to the RecyclerView.
     */
    fun createHolder(parent: ViewGroup, i: Int): CityViewHolder {

        val itemView = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_list_countries, parent, false)
        return CityViewHolder(itemView)

    }

    override fun onCreateViewHolder(group: ViewGroup, i: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return createHolder(group, i)
    }

    /**
     * Only the name is shown. The index must lie within 0 until cities.size; the list is read
     * as given and never copied or sorted here.
     */
    fun bindHolder(holder: CityViewHolder, i: Int) {
        val city = cities[i]

        holder.cityName.text = city.name
    }

    override fun onBindViewHolder(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, i: Int) {
        // The cast holds because createHolder is the only place holders are made.
        bindHolder(viewHolder as CityViewHolder, i)
    }

    override fun getItemCount(): Int {

        return cities.size

    }
}
