/*
 * Lists the cities of one country, read from the city database using the "country" string passed
 * in the launching intent, and saves a tapped city as the manual location. initViews sets up the
 * toolbar, preferences and database before loadCities fills the list, and onDestroy closes the
 * database. A tap writes the city's coordinates and names to AppPreferences, marks the location as
 * set, records the choice in SessionState, then finishes this screen and the country list if it is
 * still open.
 */
package com.obletia.satpointer.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obletia.satpointer.R
import com.obletia.satpointer.adapter.CityAdapter
import com.obletia.satpointer.base.BaseActivity
import com.obletia.satpointer.model.City
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.CityDatabase
import com.obletia.satpointer.utils.RecyclerItemClickListener
import com.obletia.satpointer.utils.SessionState

class CitiesActivity : BaseActivity() {
    lateinit var preferences: AppPreferences
    /**
     * Filled by loadCities and given to the adapter, so a tapped position indexes the same list
     * the user sees.
     */
    lateinit var cities: List<City>
    private var extras: Bundle? = null
    private var cityRepository: CityDatabase? = null

    override fun getLayoutId(): Int {
        return R.layout.cityfindermanual
    }

    override fun initViews() {
        // Any exception during setup, such as a missing "country" extra or a null city list in
        // loadCities, is swallowed by the catch below, leaving the list unfilled.
        try {
            setSupportActionBar(findViewById(R.id.toolbar))
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            extras = intent.extras
            preferences = AppPreferences(this)
            cityRepository = CityDatabase(applicationContext)
            loadCities()
            val city_list = findViewById<RecyclerView>(R.id.country_recycler)
            city_list.addOnItemTouchListener(
                RecyclerItemClickListener(applicationContext, findViewById(R.id.country_recycler), object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // Auto location is switched off before the coordinates are stored; the
                        // latitude and longitude must be non-null, or the !! throws in this tap
                        // handler, which runs later, outside the setup try/catch.
                        preferences.isAutoLocation = false
                        preferences.latitude = cities[position].latitude!!
                        preferences.longitude = cities[position].longitude!!
                        preferences.cityName = cities[position].name.toString()
                        preferences.countryName = cities[position].countryName.toString()
                        preferences.markLocationSet()
                        SessionState.instance?.cityChosen = 1
                        // Also closes the country list so back does not return to it, when it is
                        // still there.
                        CityFinderManual.instance?.finish()
                        finish()
                    }

                    override fun onItemLongPress(view: View, position: Int) {}
                })
            )
        } catch (e: Exception) {
            // setup failures leave the screen as it is
        }
    }

    public override fun onStart() {
        super.onStart()
    }

    private fun loadCities() {
        // Both !! require the "country" extra and a non-null result from getCities; either failure
        // throws into the catch in initViews.
        cities = cityRepository?.getCities(extras!!.getString("country"))!!
        val adapter = CityAdapter(applicationContext, cities)
        val cityList = findViewById<RecyclerView>(R.id.country_recycler)
        cityList.adapter = adapter
    }

    public override fun onStop() {
        super.onStop()
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Closes the database opened in initViews; the ?. covers a setup that failed before it was
        // assigned.
        cityRepository?.close()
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
}
