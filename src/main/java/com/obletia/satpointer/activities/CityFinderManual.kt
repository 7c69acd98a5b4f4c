/*
 * Shows the country list from the city database beside a fast scroller whose alphabet index is
 * built from the loaded countries. initViews must run loadCountries before loadAlphabetIndex,
 * because the index reads the countries field. It also publishes this activity in the companion
 * instance so the city screen can finish it after a city is chosen. onDestroy closes the database
 * and clears instance only if it still points to this activity, so a newer instance is not
 * dropped.
 */
package com.obletia.satpointer.activities

import android.os.Build
import android.view.MenuItem
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obletia.satpointer.R
import com.obletia.satpointer.adapter.CountryAdapter
import com.obletia.satpointer.base.BaseActivity
import com.obletia.satpointer.model.Country
import com.obletia.satpointer.utils.CityDatabase
import com.obletia.satpointer.utils.RVFastScroller
import com.obletia.satpointer.utils.alphabet.Letter

class CityFinderManual : BaseActivity() {
    private lateinit var countries: List<Country>
    private var countryRepository: CityDatabase? = null

    override fun getLayoutId(): Int {
        return R.layout.cityfindermanual
    }

    override fun initViews() {
        // From API 21, clearing the translucent flag and drawing system bar backgrounds lets
        // statusBarColor take effect, tinting the bar with the primary color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)
        }
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        countryRepository = CityDatabase(applicationContext)
        loadCountries()
        val fastScroller = findViewById<RVFastScroller>(R.id.fast_scroller)
        val recyclerView = findViewById<RecyclerView>(R.id.country_recycler)
        fastScroller.setRecyclerView(recyclerView)
        loadAlphabetIndex()
        instance = this
    }

    private fun loadCountries() {
        // Throws if the database or its country list is null, and nothing here catches it.
        countries = countryRepository?.countries!!
        val adapter = CountryAdapter(applicationContext, countries)
        val countryList: RecyclerView? = findViewById(R.id.country_recycler)
        countryList?.adapter = adapter
    }

    override fun onDestroy() {
        super.onDestroy()
        countryRepository?.close()
        if (instance === this) instance = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadAlphabetIndex() {
        val alphabet = ArrayList<Letter>()
        val breakupCheck = ArrayList<String>()

        // Records each first character once, with the index of the first country that has it; for
        // Albania, Algeria, Brazil this gives A at 0 and B at 2. Matching is case sensitive, and
        // null or blank names are skipped.
        for (i in countries.indices) {
            val countryName = countries[i].name
            val alphabetLetter: String

            if (countryName != null && (countryName.trim { it <= ' ' }.isNotEmpty())){
                alphabetLetter = countryName.substring(0, 1)
                if (!breakupCheck.contains(alphabetLetter)) {
                    breakupCheck.add(alphabetLetter)
                    alphabet.add(Letter(i, alphabetLetter, false))
                }
            }
        }
        val alphaIndex = findViewById<RVFastScroller>(R.id.fast_scroller)
        alphaIndex.setUpAlphabet(alphabet)
    }

    companion object {
        var instance: AppCompatActivity? = null
    }
}
