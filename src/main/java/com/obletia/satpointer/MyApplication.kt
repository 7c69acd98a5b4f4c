/*
 * Sets up process-wide services once when the app process starts: the default Realm database
 * configuration, Firebase, the SessionState instance and a preferences helper. It also keeps the
 * application context in a companion field so other code can reach it without a Context of its
 * own.
 */
package com.obletia.satpointer

import android.content.Context
import androidx.multidex.MultiDexApplication
import com.google.firebase.FirebaseApp
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.SessionState
import io.realm.Realm
import io.realm.RealmConfiguration

class MyApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        // Realm.init must run before the configuration is built and installed as the default.
        Realm.init(this)
        // Schema version 1 with deleteRealmIfMigrationNeeded means a schema mismatch erases the
        // local database instead of requiring a migration.
        realmConfig =
                RealmConfiguration.Builder().schemaVersion(1).deleteRealmIfMigrationNeeded().build()
        Realm.setDefaultConfiguration(realmConfig)


        FirebaseApp.initializeApp(applicationContext);

        initUtils()

        helper = AppPreferences(this)
    }

    protected fun initUtils() {
        SessionState.ensureInstance()
    }

    companion object {

        private lateinit var realmConfig: RealmConfiguration
        /**
         * Stays null until onCreate runs, and only this class can assign it.
         */
        var appContext: Context? = null
            private set

        val context: Context?
            get() = MyApplication.appContext

        private lateinit var helper : AppPreferences
    }
}
