package com.obletia.satpointer.base

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    /**
     * A reference to the context of the activity.
     */
    private lateinit var context: Context

    /**
     * a reference to an instance of the saved state bundle.
     * to be able to reuse it in the derivate classes
     */
    protected var savedState: Bundle? = null
        private set

    /**
     * @return the ID of the layout XML file resource.
     */
    protected abstract fun getLayoutId(): Int

    /**
     * Initilize any view from the layout xml file.
     * this method will be called right after inflating the layout in the onCreate()
     * and a reference to the savedInstanceState bundle will be inserted to the savedState param.
     * So the instance is accessible form all overriden methods.
     */
    protected abstract fun initViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before initViews runs, so views looked up there already exist.
        setContentView(getLayoutId())
        context = this
        // Assigned before initViews so overrides can read it; it is null on a first launch.
        savedState = savedInstanceState
        initViews()
    }
}
