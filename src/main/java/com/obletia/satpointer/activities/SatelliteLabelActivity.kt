/*
 * Lets the user pick which satellite label is displayed: its name, its position or both. initViews
 * styles the status bar and toolbar, builds a three-item list, and stores the tapped row's index
 * in preferences. The list then redraws. The up button closes the screen.
 */
package com.obletia.satpointer.activities

import android.os.Build
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.obletia.satpointer.R
import com.obletia.satpointer.adapter.DisplayAdapter
import com.obletia.satpointer.base.BaseActivity
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.RecyclerItemClickListener

class SatelliteLabelActivity : BaseActivity() {

    lateinit var mPreference: AppPreferences

    lateinit var mDisplayValueList: Array<String>

    lateinit var mDisplayAdapter: DisplayAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_satellite_label
    }

    /**
     * Any exception during setup is swallowed, which can leave the screen partly built with no
     * message.
     */
    override fun initViews() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.statusBarColor = resources.getColor(R.color.colorPrimary)
            }
            findViewById<Toolbar>(R.id.toolbar).title = resources.getString(R.string.satellite_label)

            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)

            mPreference = AppPreferences(this)
            initAdapter()

            findViewById<RecyclerView>(R.id.display_type_recycler)!!.addOnItemTouchListener(RecyclerItemClickListener(applicationContext, findViewById<RecyclerView>(R.id.display_type_recycler), object : RecyclerItemClickListener.OnItemClickListener {
                // Saves the row index (0 for name, 1 for position, 2 for both) and redraws every
                // row.
                override fun onItemClick(view: View, position: Int) {
                    mPreference.satelliteDisplayLabel = position
                    mDisplayAdapter.notifyDataSetChanged()
                }

                // Long presses are deliberately ignored.
                override fun onItemLongPress(view: View, position: Int) {

                }
            }))

        } catch (e: Exception) {

        }
    }

    private fun initAdapter() {

        // The array order defines what each stored index means, so reordering it changes how
        // existing saved values are read.
        mDisplayValueList = arrayOf(resources.getString(R.string.satellite_name), resources.getString(R.string.satellite_position), resources.getString(R.string.Both))

        mDisplayAdapter = DisplayAdapter(applicationContext, mDisplayValueList)
        // The double-bang throws if the recycler is missing; the try in initViews then catches it.
        findViewById<RecyclerView>(R.id.display_type_recycler)!!.adapter = mDisplayAdapter
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes this screen; other items fall through to the default
            // handling.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
