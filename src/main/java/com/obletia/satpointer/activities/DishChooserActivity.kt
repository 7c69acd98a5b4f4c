/*
 * Offers two dish type cards, each opening its own pointing screen: the normal card starts
 * ProActivity and the flat card starts ProActivityFlat.
 */
package com.obletia.satpointer.activities

import android.content.Intent
import android.view.MenuItem
import androidx.cardview.widget.CardView
import com.obletia.satpointer.R
import com.obletia.satpointer.base.BaseActivity

class DishChooserActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_dish_chooser
    }

    override fun initViews() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Each launch adds FLAG_ACTIVITY_NEW_TASK and calls overridePendingTransition right after
        // startActivity so the slide-up animation applies to that transition; this chooser is not
        // finished, so it stays behind the opened screen.
        findViewById<CardView>(R.id.normal_dish_card).setOnClickListener {
            val intent = Intent(this@DishChooserActivity, ProActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
        }

        findViewById<CardView>(R.id.flat_dish_card).setOnClickListener {
            val intent = Intent(this@DishChooserActivity, ProActivityFlat::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
        }
    }

    /**
     * The toolbar up arrow just finishes this chooser.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
