/*
 * Turns raw touches on a RecyclerView into item click and long-press callbacks. A GestureDetector
 * sees every touch passed to onInterceptTouchEvent and decides whether it was a tap. Long presses
 * arrive from the detector's own callback. The item is found from the view under the touch point.
 */
package com.obletia.satpointer.utils

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RecyclerItemClickListener(context: Context, recycleView: RecyclerView, private val listener: OnItemClickListener?) : RecyclerView.OnItemTouchListener {

    private val gestureDetector: GestureDetector

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)

        fun onItemLongPress(view: View, position: Int)
    }

    init {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {


            // Returning true makes the detector report the finger-up of a tap as handled, which is
            // what triggers onItemClick below.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return true
            }


            override fun onLongPress(e: MotionEvent) {

                val child = recycleView.findChildViewUnder(e.x, e.y)
                if (child != null && listener != null) {


                    // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) while the
                    // adapter has changes that are not yet laid out.
                    listener.onItemLongPress(child, recycleView.getChildAdapterPosition(child))
                }
            }
        })
    }


    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {

        val childView = rv.findChildViewUnder(e.x, e.y)
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {


            listener.onItemClick(childView, rv.getChildAdapterPosition(childView))
        }
        // Always returns false, so the RecyclerView keeps scrolling and its children still receive
        // the touch.
        return false
    }


    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {


    }
}
