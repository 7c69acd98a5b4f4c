/*
 * Shows in-app purchase features as rows, each pairing a name with the drawable at the same index.
 * The row count comes from features alone. The drawables array must therefore be at least as long,
 * or binding a later row throws an index error. Holders come only from createHolder, so the cast
 * in onBindViewHolder holds.
 */
package com.obletia.satpointer.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obletia.satpointer.R
import com.obletia.satpointer.utils.AppPreferences
import java.text.NumberFormat
import java.util.Locale

class FeatureAdapter(context: Context, private val features: Array<String>, private var drawables: Array<Drawable>) : androidx.recyclerview.widget.RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    private val numberFormat: NumberFormat
    private var helper: AppPreferences

    init {

        numberFormat = NumberFormat.getInstance(Locale.ENGLISH)
        numberFormat.minimumFractionDigits = 2
        numberFormat.maximumFractionDigits = 2
        helper = AppPreferences(context)
    }

    /**
     * Holds the divider, name and logo views of one inflated row for reuse across binds.
     */
    inner class FeatureViewHolder internal constructor(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        internal var separator: View
        internal var featureName: TextView
        internal var logo: ImageView

        init {
            separator = itemView.findViewById<View>(R.id.separator)
            featureName = itemView.findViewById<TextView>(R.id.feature_name)
            logo = itemView.findViewById<ImageView>(R.id.logo)
        }
    }

    /**
     * The view type argument is ignored, so every row inflates the same purchase layout without
     * attaching it to the parent.
     */
    fun createHolder(parent: ViewGroup, i: Int): FeatureViewHolder {

        val itemView = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_list_inapppurchase, parent, false)
        return FeatureViewHolder(itemView)

    }

    override fun onCreateViewHolder(group: ViewGroup, i: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return createHolder(group, i)
    }

    fun bindHolder(holder: FeatureViewHolder, i: Int) {
        val itemName = features[i]
        holder.featureName.text = itemName
        // Set as the background, not the image source, so the drawable is stretched to fill the
        // view's bounds.
        holder.logo.setBackground(drawables[i])
        // The first row hides its separator so no line appears above the top item; INVISIBLE still
        // keeps its space in the layout. A reused holder shows it again for any other row.
        holder.separator.visibility = if (i == 0) View.INVISIBLE else View.VISIBLE
    }


    override fun onBindViewHolder(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, i: Int) {
        bindHolder(viewHolder as FeatureViewHolder, i)
    }

    override fun getItemCount(): Int {

        return features.size

    }
}
