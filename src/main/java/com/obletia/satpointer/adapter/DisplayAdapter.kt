/*
 * Lists display option strings and marks the one whose index equals the stored
 * satelliteDisplayLabel preference with a checkmark and a highlight color. All other rows get
 * white text. The preference is read on every bind, so after it changes the rows must be rebound
 * for the check to move. A divider separates the rows, except above the first one.
 */
package com.obletia.satpointer.adapter

import android.content.Context
import android.graphics.Color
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

class DisplayAdapter(context: Context, private val values: Array<String>) : androidx.recyclerview.widget.RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val numberFormat: NumberFormat
    private var helper: AppPreferences

    init {

        numberFormat = NumberFormat.getInstance(Locale.ENGLISH)
        numberFormat.minimumFractionDigits = 2
        numberFormat.maximumFractionDigits = 2
        helper = AppPreferences(context)
    }

    /**
     * Caches the divider, label and check views of one row so binding does not search the layout
     * again.
     */
    inner class DisplayViewHolder internal constructor(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        internal var separator: View
        internal var displayValue: TextView
        internal var checkImage: ImageView

        init {
            separator = itemView.findViewById<View>(R.id.separator)
            displayValue = itemView.findViewById<TextView>(R.id.display_value)
            checkImage = itemView.findViewById<ImageView>(R.id.check_imageview)
        }
    }

    fun createHolder(parent: ViewGroup, i: Int): DisplayViewHolder {

        val itemView = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_list_satellite_display, parent, false)
        return DisplayViewHolder(itemView)

    }

    override fun onCreateViewHolder(group: ViewGroup, i: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return createHolder(group, i)
    }

    fun bindHolder(holder: DisplayViewHolder, i: Int) {
        val itemValue = values[i]
        holder.displayValue.text = itemValue

        // GONE removes the first row's divider and the space it takes. Every other row sets it
        // back to VISIBLE, because holders are reused.
        if (i == 0) {
            holder.separator.visibility = View.GONE
        } else {
            holder.separator.visibility = View.VISIBLE
        }

        // Compares the row position with the stored index. For example, a stored value of 2 checks
        // the third row. Both branches set visibility and text color, so a recycled row never
        // keeps a stale check or color.
        if (i == helper.satelliteDisplayLabel) {
            holder.checkImage.visibility = View.VISIBLE
            holder.checkImage.setBackgroundResource(R.mipmap.checkmark)
            // A fixed ARGB color int marks the selected row's text.
            holder.displayValue.setTextColor(-0xbbbc)
        } else {
            holder.checkImage.visibility = View.GONE
            holder.displayValue.setTextColor(Color.WHITE)
        }
    }

    override fun onBindViewHolder(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, i: Int) {
        bindHolder(viewHolder as DisplayViewHolder, i)
    }

    override fun getItemCount(): Int {

        return values.size

    }
}
