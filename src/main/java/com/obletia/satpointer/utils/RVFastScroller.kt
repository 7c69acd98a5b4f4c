/*
 * Is itself a RecyclerView, with a vertical LinearLayoutManager showing an AlphabetAdapter, and
 * setRecyclerView ties it to a second list. Letter taps scroll that list, and the list's scroll
 * events re-mark which Letter is selected.
 */
package com.obletia.satpointer.utils

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obletia.satpointer.utils.alphabet.AlphabetAdapter
import com.obletia.satpointer.utils.alphabet.Letter

/**
 * The alphabet beside a list. Tapping a letter scrolls the list to the first row under it, and the
 * letter of the list's first visible row shows as selected.
 */
class RVFastScroller(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private var letters: List<Letter> = emptyList()
    private var recyclerView: RecyclerView? = null

    /**
     * Implemented by the list's adapter: the section, a letter, that a row belongs to.
     */
    interface SectionNameProvider {
        fun getSectionName(i: Int): String
    }

    init {
        layoutManager = LinearLayoutManager(context)
    }

    /**
     * Must be called before letters are tapped; the listener added here calls selectSection on
     * every scroll step.
     */
    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(list: RecyclerView, dx: Int, dy: Int) = selectSection()
        })
    }

    fun setUpAlphabet(alphabet: List<Letter>) {
        letters = alphabet
        val alphabetAdapter = AlphabetAdapter(context, alphabet)
        alphabetAdapter.setListener(object : AlphabetAdapter.OnLetterClickListener {
            // pos is a position in the target list, and offset 0 puts that row at the top;
            // clickListPos is not used.
            override fun onLetterClick(pos: Int, clickListPos: Int) {
                (recyclerView?.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(pos, 0)
            }
        })
        adapter = alphabetAdapter
    }

    private fun selectSection() {
        val list = recyclerView ?: return
        val first = (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        // The target list's adapter must implement SectionNameProvider, or the cast throws.
        // Example: if the first visible row's section is "C", only the Letter whose word is "C" is
        // selected, and the whole alphabet is redrawn.
        val section = (list.adapter as SectionNameProvider).getSectionName(first)
        letters.forEach { it.selected = it.word == section }
        adapter?.notifyDataSetChanged()
    }
}
