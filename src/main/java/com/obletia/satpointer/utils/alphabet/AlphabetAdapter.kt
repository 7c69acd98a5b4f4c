/*
 * Shows a list of Letter entries in a RecyclerView, one TextView per row, drawing selected entries
 * bold and in the selected colour. setItems replaces the whole list and redraws every row. A click
 * on a row reports the letter's own index together with the row position to the listener.
 */
package com.obletia.satpointer.utils.alphabet

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obletia.satpointer.R
import android.view.View

class AlphabetAdapter(private val context: Context, private var items: List<Letter>?) :
        RecyclerView.Adapter<AlphabetAdapter.LetterViewHolder>() {

    /**
     * Stays null until setListener is called, so clicks made before then are ignored.
     */
    private var listener: OnLetterClickListener? = null

    fun setListener(listener: OnLetterClickListener) {
        this.listener = listener
    }

    interface OnLetterClickListener {
        fun onLetterClick(pos: Int, clickListPos: Int)
    }

    fun setItems(newDataSet: List<Letter>) {
        this.items = newDataSet
        // No changed range is known, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LetterViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_alphabet_layout, parent, false)
        return LetterViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: LetterViewHolder, position: Int) {
        // While items is null, getItemCount returns 0, so no row is bound and the !! is never
        // reached.
        holder.bind(items!![position], position)
    }

    inner class LetterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        private val textView: TextView = itemView.findViewById(R.id.tv_word)
        fun bind(letter: Letter?, position: Int){
            if(letter != null && letter.word != null){
                textView.text = letter.word
                textView.setTypeface(null, if(letter.selected) Typeface.BOLD else Typeface.NORMAL)
                textView.setTextColor(
                        if(letter.selected) context.resources.getColor(R.color.alphabet_text_selected_color)
                        else context.resources.getColor(R.color.alphabet_text_color))
                textView.setOnClickListener{
                    // letter.index need not match the row, e.g. a letter with index 5 shown in row
                    // 2 gives onLetterClick(5, 2).
                    listener?.onLetterClick(letter.index, position)
                }
            }
        }
    }
}
