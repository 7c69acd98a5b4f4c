package com.obletia.satpointer.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Abstract class To be overridden by all the Fragments
 */
abstract class BaseFragment : Fragment() {

    /**
     * A reference to the root view object after inflating the fragment.
     */
    private lateinit var mRootView: View

    /**
     * A reference to the context of the activity.
     */
    private lateinit var context: Context

    /**
     * @return the ID of the layout XML file resource.
     */
    abstract fun getLayoutId() : Int

    /**
     * Override this method so it will catch the context of the activity upon attaching to the application.
     */
    override fun onAttach(context: Context) {
        // Stored before super.onAttach; it stays unset until the fragment is first attached.
        this.context = context
        super.onAttach(context)
    }

    /**
     * Initilize the root view and initiate the valid layout for the class.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null parent, the layout's root is not measured against a container; the fragment
        // manager attaches the returned view itself.
        mRootView=inflater.inflate(getLayoutId(),null)
        return mRootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
