/*
 * Decides where the app goes at launch and imports the bundled satellite list into Realm the first
 * time. Before any import, it parses database.json in an async transaction, sets the inserted flag
 * on success and opens LocationActivity. After an import, it goes to MainActivity if a location is
 * saved and Realm holds data, and re-imports if Realm is empty. Without a saved location, it goes
 * straight to LocationActivity.
 */
package com.obletia.satpointer.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import com.obletia.satpointer.model.Satellite
import com.obletia.satpointer.utils.AppPreferences

import io.realm.Realm

import java.io.IOException
import java.nio.charset.Charset

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {

    lateinit var mPreference: AppPreferences
    private lateinit var mRealm: Realm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mPreference = AppPreferences(applicationContext)
        if (!mPreference.isDbInserted) {
            // Realm is only opened on the branches that read or write it; onDestroy closes it.
            mRealm = Realm.getDefaultInstance()
            loadDatabase()
        } else {
            if (mPreference.isLocationSet) {
                mRealm = Realm.getDefaultInstance()
                if (!mRealm.isEmpty) {
                    navigateToMain()
                } else {
                    loadDatabase()
                }
            } else {
                val intent = Intent(this, LocationActivity::class.java)
                // LocationActivity gets the "settings" extra set to false, as on the
                // import-success path.
                intent.putExtra("settings", false)
                startActivity(intent)
                finish()
            }
        }

    }

    private fun loadDatabase() {
        // The block runs on a background thread with its own Realm passed in as it. OnSuccess runs
        // back on the calling thread.
        mRealm.executeTransactionAsync(Realm.Transaction {
            var json: String? = null
            try {
                val inputStream = assets.open("database.json")
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()
                json = String(buffer, Charset.forName("UTF-8"))
            } catch (ex: IOException) {
                ex.printStackTrace()

            }
            try {
                // An asset that could not be read imports nothing; the next start imports again.
                val jsonArray = JSONArray(json ?: "[]")
                for (i in 0 until jsonArray.length()) {
                    // Each element's array index becomes the first Satellite argument, so the
                    // first entry gets 0.
                    val obj = JSONObject(jsonArray.getJSONObject(i).toString())
                    it.copyToRealm(Satellite(i, obj))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }, Realm.Transaction.OnSuccess {
            // The flag is set only after a successful commit. If the transaction fails, nothing is
            // marked and this screen does not navigate.
            mPreference.isDbInserted = true
            val intent = Intent(this, LocationActivity::class.java)
            intent.putExtra("settings", false)
            startActivity(intent)
            finish()
        }, ErrorIgnorer)

    }


    // Import failures are silently ignored.
    private object ErrorIgnorer : Realm.Transaction.OnError {
        override fun onError(error: Throwable) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The no-location branch never opens Realm, so this check avoids closing an uninitialised
        // instance.
        if (::mRealm.isInitialized) mRealm.close()
    }

    private fun navigateToMain() {
        // Waits 500 ms before opening MainActivity, then finishes so back does not return to the
        // splash.
        Handler().postDelayed({
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }, 500)
    }
}
