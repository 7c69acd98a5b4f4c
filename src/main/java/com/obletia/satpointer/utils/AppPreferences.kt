/*
 * Stores the app's settings and bookkeeping values in two SharedPreferences files: the default
 * preferences file and a private file named "fav" that holds favourites. Each property getter
 * reads one key and returns a fixed default when the key is absent. Each setter opens its own
 * editor and writes with commit(), which blocks until the value is on disk. The read-only
 * isLocationSet and runCounter change only through markLocationSet and incrementRunCounter.
 */
package com.obletia.satpointer.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class AppPreferences(context: Context?) {

    private var defaultPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Each favourite is saved with its id as both key and value, so a favourite exists exactly
     * when its key exists. Adding the same id twice leaves one entry.
     */
    private var favPrefs: SharedPreferences = context!!.getSharedPreferences("fav", Context.MODE_PRIVATE)

    var isDbInserted: Boolean
        get() = defaultPrefs.getBoolean("dbInserted", false)
        set(isInserted) {
            val editor = defaultPrefs.edit()
            editor.putBoolean("dbInserted", isInserted)
            // commit() writes synchronously on the calling thread and returns a success flag,
            // which every setter here ignores.
            editor.commit()
        }
    var isAutoLocation: Boolean
        get() = defaultPrefs.getBoolean("autoLocation", true)
        set(auto) {
            val editor = defaultPrefs.edit()
            editor.putBoolean("autoLocation", auto)
            editor.commit()
        }
    var isPremium: Boolean
        get() = defaultPrefs.getBoolean("isPremium", false)
        set(premium) {
            val editor = defaultPrefs.edit()
            editor.putBoolean("isPremium", premium)
            editor.commit()
        }
    var isOnlyFavorites: Boolean
        get() = defaultPrefs.getBoolean("isOnlyfavorites", false)
        set(fav){
            val editor = defaultPrefs.edit()
            editor.putBoolean("isOnlyfavorites", fav)
            editor.commit()
        }
    var cityName: String
        get(){return defaultPrefs.getString("cityName","null")!!}
        set(name) {
            val editor = defaultPrefs.edit()
            editor.putString("cityName", name)
            editor.commit()
        }
    var longitude: Float
        get() = defaultPrefs.getFloat("longitude", 0f)
        set(longitude) {
            val editor = defaultPrefs.edit()
            editor.putFloat("longitude", longitude)
            editor.commit()
        }
    var latitude: Float
        get() = defaultPrefs.getFloat("latitude", 0f)
        set(latitude) {
            val editor = defaultPrefs.edit()
            editor.putFloat("latitude", latitude)
            editor.commit()
        }
    var countryName: String
        get() =  defaultPrefs.getString("countryName", "null")!!
        set(name) {
            val editor = defaultPrefs.edit()
            editor.putString("countryName", name)
            editor.commit()
        }
    var satelliteDisplayLabel: Int
        get() = defaultPrefs.getInt("satelliteDisplayLabel", 0)
        set(label) {
            val editor = defaultPrefs.edit()
            editor.putInt("satelliteDisplayLabel", label)
            editor.commit()
        }
    var satelliteDetailsOpenCount: Int
        get() = defaultPrefs.getInt("satelliteDetailsOpenCount", 0)
        set(count) {
            val editor = defaultPrefs.edit()
            editor.putInt("satelliteDetailsOpenCount", count)
            editor.commit()
        }
    var isCompassAvailable: Boolean
        get() = defaultPrefs.getBoolean("compassAvailability", false)
        set(compassAvailable) {
            val editor = defaultPrefs.edit()
            editor.putBoolean("compassAvailability", compassAvailable)
            editor.commit()
        }
    var isGyroscopeAvailable: Boolean
        get() = defaultPrefs.getBoolean("gyroscopeAvailability", false)
        set(gyroscopeAvailable) {
            val editor = defaultPrefs.edit()
            editor.putBoolean("gyroscopeAvailability", gyroscopeAvailable)
            editor.commit()
        }

    val isLocationSet: Boolean
        get() = defaultPrefs.getBoolean("locationIsSet", false)

    val runCounter: Int
        get() = defaultPrefs.getInt("runCounter", 0)

    var isRated: Boolean
        get() =defaultPrefs.getBoolean("isRated", false)
        set(rated){
            val editor = defaultPrefs.edit()
            editor.putBoolean("isRated",rated)
            editor.commit()
        }

    var isHorizonVisible: Boolean
        get() = defaultPrefs.getBoolean("horizonVisibility", true)
        set(visible) {
            val editor = defaultPrefs.edit()
            editor.putBoolean("horizonVisibility", visible)
            editor.commit()
        }

    var isOrbitVisible: Boolean
        get() = defaultPrefs.getBoolean("orbitVisibility", true)
        set(visible) {
            val editor = defaultPrefs.edit()
            editor.putBoolean("orbitVisibility", visible)
            editor.commit()
        }

    fun setFirstStart(firstStart: Boolean) {
        val editor = defaultPrefs.edit()
        editor.putBoolean("firstStart", firstStart)
        editor.commit()
    }

    fun addFavorite(id: String) {
        val editor = favPrefs.edit()
        editor.putString(id, id)
        editor.commit()
    }

    fun removeFavorite(id: String) {
        val editor = favPrefs.edit()
        // Removing an id that was never added changes nothing.
        editor.remove(id)
        editor.commit()

    }
    fun incrementRunCounter() {
        val editor = defaultPrefs.edit()
        // Reads the current count through the getter and writes it plus one. On first use the
        // count goes from 0 to 1.
        editor.putInt("runCounter", runCounter + 1)
        editor.commit()
    }
    fun markLocationSet() {
        val editor = defaultPrefs.edit()
        editor.putBoolean("locationIsSet", true)
        editor.commit()
    }

}
