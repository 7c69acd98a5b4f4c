/*
 * Copies the bundled cities.db asset into the app's databases folder each time the class is
 * constructed, replacing any file already there. It then opens that copy and answers the country
 * and city queries through its own handle. The SQLiteOpenHelper base class with version 49 serves
 * only to run onUpgrade, which copies the asset again. onCreate is empty because the asset already
 * contains the schema. close() shuts both the custom handle and the helper's handle.
 */
package com.obletia.satpointer.utils

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.obletia.satpointer.model.City
import com.obletia.satpointer.model.Country
import java.io.File
import java.io.FileOutputStream

class CityDatabase(private val appContext: Context) : SQLiteOpenHelper(appContext, DATABASE_NAME, null, 49) {

    /**
     * Assigned by copyDatabase during init, so every query made after construction finds it
     * non-null.
     */
    private var database : SQLiteDatabase? = null
    /**
     * Kept between getCities calls. While it is null, the query has no filter and returns every
     * location row.
     */
    private var whereClause : String?= null


    init {
        copyDatabase()
    }

    override fun onCreate(db: SQLiteDatabase) {

    }

    val countries: List<Country>
        get() {
            val countryList = arrayListOf<Country>()
            // GROUP BY country returns one row per country, sorted by name. The id comes from one
            // of that country's rows.
            val c = database!!.rawQuery("SELECT id , country from location group by country order by country", null)
            if (c.count > 0) {
                c.moveToFirst()
                do {
                    val newCountry = Country()
                    newCountry.id = c.getString(0)
                    newCountry.name = c.getString(1)
                    countryList.add(newCountry)
                } while (c.moveToNext())
                c.close()
            }
            return countryList
        }

    // An empty country keeps the filter of the previous call.
    fun getCities(country: String): List<City> {

        val cityList = arrayListOf<City>()
        var c: Cursor?
        if (country != "") {
            // sqlEscapeString wraps the value in quotes and doubles any inner quote. For example,
            // Côte d'Ivoire becomes 'Côte d''Ivoire'.
            whereClause = "country = ${DatabaseUtils.sqlEscapeString(country)}"
        }
        val columns = arrayOf("city", "latitude", "longitude", "country")
        c = database!!.query("location", columns, whereClause, null, null, null, null)
        if (c.count > 0) {
            c.moveToFirst()
            do {
                val newCity = City()
                newCity.name = c.getString(0)
                newCity.latitude = c.getFloat(1)
                newCity.longitude = c.getFloat(2)
                newCity.countryName = c.getString(3)
                cityList.add(newCity)
            } while (c.moveToNext())
        }
        c.close()

        return cityList

    }

    /**
     * Runs only when the helper's own database is opened at a lower stored version. The queries
     * here use the handle from copyDatabase instead.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (newVersion > oldVersion) {
            copyDatabase()
        }
    }


    override fun close() {
        database?.close()
        super.close()
    }

    // Copies the bundled database out of the assets and opens the copy.
    private fun copyDatabase() {
        val myInput = appContext.assets.open(DATABASE_NAME)
        val out = "/data/data/com.obletia.satpointer/databases/$DATABASE_NAME"
        File("/data/data/com.obletia.satpointer/databases/").mkdirs()
        val myOutput = FileOutputStream(out)
        val buffer = ByteArray(1024)
        var length: Int
        // Copies the asset in chunks of up to 1024 bytes until read() returns -1 at end of stream.
        while (true) {
            length = myInput.read(buffer)
            if (length == -1) break
            myOutput.write(buffer, 0, length)
        }
        myOutput.flush()
        myOutput.close()
        myInput.close()
        // With NO_LOCALIZED_COLLATORS, the database opens read-write without needing an
        // android_metadata locale table in the asset.
        database = SQLiteDatabase.openDatabase(
            "/data/data/com.obletia.satpointer/databases/$DATABASE_NAME",
            null,
            SQLiteDatabase.NO_LOCALIZED_COLLATORS
        )

    }

    companion object {
        const val DATABASE_NAME="cities.db"
    }
}
