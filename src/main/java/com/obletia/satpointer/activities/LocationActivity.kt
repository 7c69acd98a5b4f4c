/*
 * Lets the user set the observer position that satellite directions are computed from, either from
 * a device location fix or from a city chosen on another screen. initViews probes the sensors,
 * restores any saved location, loads the map and attaches the two click handlers. The automatic
 * path goes through the permission check to connectLocationServices, whose settings result calls
 * requestLastLocation and createLocationRequest; both feed updateLocation. The manual path comes
 * back through onResume when SessionState.cityChosen is 1. Either path stores coordinates in
 * AppPreferences and calls updateRecords, which recomputes every stored Satellite in a background
 * Realm transaction and, unless the screen was opened from settings, moves on to MainActivity.
 */
package com.obletia.satpointer.activities

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnFailureListener
import com.obletia.satpointer.R
import com.obletia.satpointer.base.BaseActivity
import com.obletia.satpointer.model.Satellite
import com.obletia.satpointer.utils.AppPreferences
import com.obletia.satpointer.utils.CityDatabase
import com.obletia.satpointer.utils.GeoUtils
import com.obletia.satpointer.utils.SessionState
import io.realm.Realm

/**
 * The map used by this screen reaches configureMap through the lambda given to getMapAsync in
 * initViews, not through onMapReady; the sensor listener is used only for the gyroscope accuracy
 * probe.
 */
class LocationActivity:
        BaseActivity(),
        SensorEventListener,
        OnMapReadyCallback {

    /**
     * Stateless listener used for the Cancel button of showPermissionDialog; it only closes the
     * dialog.
     */
    private object DismissListener: DialogInterface.OnClickListener{
        override fun onClick(di: DialogInterface, which: Int) {
            di.dismiss()
        }

    }
    /**
     * Failure handler for the cached-location lookup in requestLastLocation; it only logs, so the
     * screen then depends on the continuous updates started by createLocationRequest.
     */
    private object LocationFailureListener : OnFailureListener {
        override fun onFailure(e: Exception) {
            Log.i("LocationActivityLog", "Error trying to get last GPS location")
            e.printStackTrace()
        }
    }
    /**
     * Holds the latitude, longitude, city name and feature flags that both location paths write
     * and updateRecords reads.
     */
    lateinit var preference: AppPreferences
    /**
     * Its "settings" boolean decides whether the up arrow is shown and handled, and whether
     * updateRecords moves on to MainActivity.
     */
    private lateinit var extras: Bundle
    /**
     * Opened in initViews and closed in onDestroy; updateRecords starts its async transactions
     * from this instance.
     */
    private lateinit var realm: Realm
    /**
     * Written by updateLocation, saved under "location" in onSaveInstanceState and read back in
     * initViews.
     */
    private var lastLocation: Location? = null
    /**
     * One instance reused for each marker added in onResume, so every marker takes the latest
     * position, title and icon set on it.
     */
    private var markerOptions: MarkerOptions? = null
    /**
     * Rebuilt on each connectLocationServices call; the earlier client is disconnected first.
     */
    private lateinit var googleApiClient: GoogleApiClient
    private var sensorManager: SensorManager? = null
    private lateinit var locationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    /**
     * Last gyroscope accuracy from onAccuracyChanged. It starts at 0, which is not
     * SENSOR_STATUS_ACCURACY_HIGH, so if no accuracy report arrives the gyroscope flag ends up
     * false.
     */
    private var accuracy: Int = 0
    private var mapFragment: SupportMapFragment? = null
    private var googleMap: GoogleMap? = null
    /**
     * Null until createLocationRequest runs; onResume passes it, together with a callback that may
     * not exist yet, inside a try so a resume before any tap does not stop the screen.
     */
    private var locationRequest: LocationRequest? = null
    private val updateInterval: Long = (1000 * 60).toLong()  // 60 seconds, in milliseconds
    private val fastestInterval: Long = (1000 * 5).toLong() // 5 second, in milliseconds


    /**
     * Wraps a Play services error dialog so the fragment manager shows it. If setDialog was not
     * called, as for an instance the framework recreates, onCreateDialog falls back to the default
     * dialog from super.
     */
    class ErrorDialogFragment : DialogFragment() {
        private var dialog: Dialog? = null

        fun setDialog(dialog: Dialog) {
            this.dialog = dialog
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return dialog ?: super.onCreateDialog(savedInstanceState)
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    override fun onMapReady(map: GoogleMap) {

        Log.i("ezrzerzerze", "fzerzer")
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Otherwise it shows the resolution dialog
     * when one exists and returns false, which makes initViews skip loading the map.
     */
    private fun checkPlayServices(): Boolean {
        // Check that Google Play services is available
        val resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        // If Google Play services is available
        if (resultCode == ConnectionResult.SUCCESS) {
            return true
        } else {
            // Get the error dialog from Google Play services
            val errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(
                this,
                resultCode,
                PLAY_SERVICES_RESOLUTION_REQUEST
            )

            // If Google Play services can provide an error dialog
            if (errorDialog != null) {
                val errorFragment = ErrorDialogFragment()
                errorFragment.setDialog(errorDialog)
                errorFragment.show(supportFragmentManager, "Location Updates")
            }
            return false
        }
    }

    override fun initViews() {
        // statusBarColor exists only from API 21, so the status bar is colored only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                statusBarColor = ContextCompat.getColor(this@LocationActivity, R.color.colorPrimary)
            }
        }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = this.resources.getString(R.string.Location)
        setSupportActionBar(toolbar)
        preference = AppPreferences(applicationContext)
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The gyroscope is registered only so onAccuracyChanged reports its accuracy;
        // onSensorChanged ignores the readings.
        sensorManager?.apply {
            registerListener(this@LocationActivity, getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME)
        }
        extras = intent.extras
        realm = Realm.getDefaultInstance()
        if (extras.getBoolean("settings")) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        // The compass flag comes from the declared feature list alone, with no accuracy check.
        val compass = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
        preference.isCompassAvailable = compass
        val hasGyroscope = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)
        // The 500 ms delay gives the sensor time to report accuracy. The flag becomes true only
        // when the feature exists and accuracy has reached HIGH; otherwise it is stored as false.
        Handler().postDelayed(Runnable {
            if (hasGyroscope && accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                preference.isGyroscopeAvailable = hasGyroscope
            } else {
                preference.isGyroscopeAvailable = false
            }
        }, 500)
        markerOptions = MarkerOptions()
        // Setup stops here with an exception when the key resource is empty, before the map is
        // requested.
        if (TextUtils.isEmpty(this.getResources().getString(R.string.google_maps_api_key))) {
            throw IllegalStateException("You forgot to supply a Google Maps API key")
        }
        // Restores the fix saved by onSaveInstanceState; the key check means a first launch leaves
        // lastLocation null.
        val savedInstanceState = this.savedState
        if (savedInstanceState != null) {
            if (savedInstanceState.keySet().contains("location")) {
                lastLocation = savedInstanceState.getParcelable<Location>("location")
            }
        }
        if (checkPlayServices()) {
            // The map is looked up only when Play services are available; configureMap then keeps
            // it for later camera moves.
            mapFragment = supportFragmentManager?.findFragmentById(R.id.map) as SupportMapFragment?
            mapFragment?.getMapAsync { map -> configureMap(map) }
        }
        val autoRecuperationLayout = findViewById<RelativeLayout>(R.id.auto_recuperation)
        autoRecuperationLayout.setOnClickListener(View.OnClickListener {
            // The prompt is shown only when neither fine nor coarse location is granted; holding
            // either one goes straight to connecting.
            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    &&ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), LOCATION_PERMISSION)
            } else {
                connectLocationServices(applicationContext)
                // Auto location is recorded as soon as connecting starts, before any fix arrives.
                preference.isAutoLocation = true
            }
        })
        val manualRecuperationLayout = findViewById<RelativeLayout>(R.id.manual_recuperation)
        manualRecuperationLayout.setOnClickListener(View.OnClickListener {
            // The manual choice is applied later in onResume, once SessionState.cityChosen is 1.
            val cityFinderManualIntent = Intent(this, CityFinderManual::class.java)
            startActivity(cityFinderManualIntent)
        })
        CityDatabase(applicationContext)
    }

    /**
     * Keeps the map for requestLastLocation and updateLocation. Gestures are turned off, so the
     * camera moves only through the code's animateCamera calls.
     */
    private fun configureMap(map: GoogleMap) {
        googleMap = map
        googleMap!!.uiSettings.setAllGesturesEnabled(false)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_location
    }

    /**
     * Readings are ignored; only the accuracy reports in onAccuracyChanged are used.
     */
    override fun onSensorChanged(event: SensorEvent) {
    }

    /**
     * shouldShowRequestPermissionRationale is an API 23 Activity method. When a denial leaves no
     * rationale to show, the user can no longer be prompted, so the dialog pointing to the app
     * settings is offered instead.
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == LOCATION_PERMISSION) {
            if (grantResults.isNotEmpty()) {
                // Either location, fine or coarse, is enough; an empty array means the request
                // was interrupted and nothing happens.
                if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                    connectLocationServices(applicationContext)
                    preference.isAutoLocation = true
                } else {
                    // Only the first requested permission, fine location, decides whether the
                    // settings dialog appears.
                    val showRationale = shouldShowRequestPermissionRationale(permissions[0])
                    if (!showRationale) {
                        showPermissionDialog()
                    }
                }
            }
        }
    }

    /**
     * Turns on the map's my-location layer and asks for the cached fix. A null result, when the
     * device has no cached location, is dropped, leaving the continuous updates to supply one. It
     * also sets locationClient, which onPause uses to stop updates.
     */
    @SuppressLint("MissingPermission")
    fun requestLastLocation() {
        googleMap?.isMyLocationEnabled = true
        locationClient = LocationServices.getFusedLocationProviderClient(this)
        locationClient.lastLocation
                .addOnSuccessListener { location: Location? ->
                    if (location != null) updateLocation(location)
                    }
                .addOnFailureListener(LocationFailureListener)
    }

    @SuppressLint("MissingPermission", "SetTextI18n")
    override fun onResume() {
        super.onResume()
        try {
            LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
        } catch (e: Exception) { }
        val sessionState = SessionState.instance
        if(sessionState != null) {
            // A cityChosen of 1 means stored coordinates in preferences should be shown; it is
            // reset to 0 below so this block runs once per setting, not on every resume.
            if (sessionState.cityChosen == 1) {
                // Preferences hold floats, so they are widened to doubles for LatLng.
                val mTargetLatLng = LatLng(preference.latitude.toDouble(), preference.longitude.toDouble())
                // getMapAsync is used instead of googleMap because on resume the map may not be
                // ready yet.
                mapFragment?.getMapAsync {
                    map ->
                    run{
                        // Zoom 13 frames a chosen city more closely than the zoom 11 used for a
                        // device fix.
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(mTargetLatLng, 13f))
                        markerOptions?.position(mTargetLatLng)
                        markerOptions?.title(resources.getString(R.string.Location))
                        markerOptions?.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                        map.addMarker(markerOptions)
                    }
                }
                SessionState.instance?.cityChosen = 0
                val retrievedLocation: TextView = findViewById(R.id.retrieved_location)
                retrievedLocation.text = "${GeoUtils.formatLatitude(preference.latitude)}, ${GeoUtils.formatLongitude(preference.longitude)}"
                val retrievedLocationLabel: TextView = findViewById(R.id.retrieved_location_label)
                retrievedLocationLabel.text = "${resources.getString(R.string.Location)} : ${preference.cityName}"
                // Recomputes the satellites for the chosen city; outside settings mode this leads
                // on to MainActivity.
                updateRecords()
                val progressBar: ProgressBar = findViewById(R.id.progressBar)
                progressBar.visibility = View.GONE
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun createLocationRequest() {
        locationRequest = LocationRequest()
        locationRequest!!.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        locationRequest!!.interval = updateInterval
        locationRequest!!.fastestInterval = fastestInterval
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(locationRequest!!)
        val locationSettingsRequest = builder.build()
        val settingsClient = LocationServices.getSettingsClient(this)
        settingsClient.checkLocationSettings(locationSettingsRequest)
        // A callback from an earlier tap is removed before it is replaced.
        if (::locationCallback.isInitialized) LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback)
        // Each result passes its lastLocation, which may be null, to updateLocation, which drops
        // nulls.
        locationCallback = object: LocationCallback() {
            override fun onLocationResult(result: LocationResult?) {
                updateLocation(result?.lastLocation)
            }
        }
        LocationServices.getFusedLocationProviderClient(this)
                .requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
    }

    @SuppressLint("SetTextI18n")
    fun updateLocation(location: Location?) {
        if(location == null) return
        val sessionState = SessionState.instance
        if(sessionState != null) {
            // Only the first fix after connectLocationServices is applied: that method sets
            // locationRequested to 1 and firstFixApplied to 0, and this branch sets
            // firstFixApplied to 1, so later callbacks fall through until the next connect.
            if (sessionState.firstFixApplied == 0) {
                if(SessionState.instance != null) {
                    if (sessionState.locationRequested == 1) {
                        SessionState.instance?.firstFixApplied = 1
                        lastLocation = location
                        val progressBar: ProgressBar = findViewById(R.id.progressBar)
                        progressBar.visibility = View.GONE
                        val retrievedLocationLabel: TextView = findViewById(R.id.retrieved_location_label)
                        retrievedLocationLabel.text = resources.getString(R.string.Location)
                        val retrievedLocation: TextView = findViewById(R.id.retrieved_location)
                        // Coordinates are narrowed to floats for display, matching the float
                        // values kept in preferences.
                        retrievedLocation.text = "${GeoUtils.formatLatitude(location.latitude.toFloat())}, ${GeoUtils.formatLongitude(location.longitude.toFloat())}"
                        val mTargetLatLng = LatLng(location.latitude, location.longitude)
                        // Zoom 11 for a device fix, wider than the 13 used for a chosen city.
                        googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(mTargetLatLng, 11f))
                        preference.latitude = location.latitude.toFloat()
                        preference.longitude = location.longitude.toFloat()
                        preference.markLocationSet()
                        // Recomputes the satellites from the newly stored coordinates.
                        updateRecords()
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // The key is written even when no fix exists, so a restore then reads back null.
        savedInstanceState.putParcelable("location", lastLocation)
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Feeds the 500 ms gyroscope check in initViews.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        this.accuracy = accuracy
    }

    private fun connectLocationServices(context: Context) {
        // The progress bar stays visible until updateLocation applies a fix or onResume applies a
        // city.
        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        SessionState.instance?.locationRequested = 1
        SessionState.instance?.firstFixApplied = 0
        // Disconnecting first means repeated taps never leave two clients connected at once.
        if (::googleApiClient.isInitialized) googleApiClient.disconnect()
        googleApiClient = GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build()
        googleApiClient.connect()
        // This high-accuracy request, every 10 s and no faster than every 5 s, is used only for
        // the settings check; the updates themselves use the balanced request from
        // createLocationRequest.
        val locationRequest: LocationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 10000
        locationRequest.fastestInterval = (5 * 1000).toLong()
        val builder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        // Asks Play services to show the enable-location dialog without offering a never option.
        builder.setAlwaysShow(true)
        val result: PendingResult<LocationSettingsResult> = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        // The callback runs once the settings check completes on the connected client.
        result.setResultCallback { result ->
            val statusResult = result.status
            when(statusResult.statusCode) {
                // Continuous updates start as well, for a device that has no last location yet.
                LocationSettingsStatusCodes.SUCCESS -> {
                    requestLastLocation()
                    createLocationRequest()
                }
                // Updates are started before the settings dialog opens, so fixes can arrive once
                // location is turned on without another tap.
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                    requestLastLocation()
                    createLocationRequest()
                    try{
                        statusResult.startResolutionForResult(this, REQUEST_CHECK_SETTINGS)
                    } catch (e: IntentSender.SendIntentException) {
                        Log.i("eee", "PendingIntent unable to execute request.")
                    }
                }
                // Nothing else happens here, so the progress bar stays shown.
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> run {
                    Log.i("eee", "Location settings are inadequate, and cannot be fixed here. Dialog not created.")
                }
            }
        }
    }

    private fun proceedToMain() {
        // Clears the first-start flag, leaves the result on screen for 1.5 s, then opens
        // MainActivity and finishes this screen so Back does not return to it.
        preference.setFirstStart(false)
        Handler().postDelayed({
            val mainIntent = Intent(this, MainActivity::class.java)
            startActivity(mainIntent)
            finish()
        }, 1500)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The up arrow is handled only in settings mode, matching where initViews turns it on.
        if (extras.getBoolean("settings")) {
            if (menuItem.itemId == android.R.id.home) {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    private fun updateRecords() {
        // Runs on a background Realm. Each Satellite is recomputed from the stored latitude,
        // longitude and its own longitude. The success callback, delivered on the calling thread,
        // moves to MainActivity only when the screen was not opened from settings.
        realm.executeTransactionAsync(Realm.Transaction { bgRealm ->
            val satellites = bgRealm.where(Satellite::class.java).findAll()
            for (satellite in satellites) {
                satellite.calculateElevation(preference.latitude, preference.longitude, satellite.longitude)
                satellite.calculateAzimuth(preference.latitude, preference.longitude, satellite.longitude)
                satellite.calculateTilt(preference.latitude, preference.longitude, satellite.longitude)
            }
        }, Realm.Transaction.OnSuccess {
            if(!extras.getBoolean("settings")) {
                proceedToMain()
            }
        })
    }

    override fun onDestroy() {
        // Closes the Realm opened in initViews and disconnects the client if
        // connectLocationServices ever built one.
        super.onDestroy()
        realm.close()
        if (::googleApiClient.isInitialized) googleApiClient.disconnect()
    }

    override fun onPause() {
        super.onPause()
        // The try covers a pause before any location flow started, when locationClient and
        // locationCallback are still unset.
        try {
            locationClient.removeLocationUpdates(locationCallback)
        } catch (e: Exception) { }
        sensorManager?.unregisterListener(this)
    }

    private fun showPermissionDialog() {
        // The OK button opens this app's details page in the system settings, built from
        // packageName, where the user can grant location by hand.
        val builder = AlertDialog.Builder(this)
        builder.setMessage("You have to grant permission for location through the Settings app (Settings > Apps > Satellite Pointer > Permissions)")
        builder.setPositiveButton(resources.getString(R.string.OK)) { _, _ ->
            val providerIntent = Intent()
            providerIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            providerIntent.data = Uri.fromParts("package", packageName, null)
            startActivity(providerIntent)
        }
        builder.setNegativeButton(resources.getString(R.string.Cancel), DismissListener)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Request codes for the permission prompt, the location settings resolution and the Play
     * services error dialog.
     */
    companion object {
        private const val LOCATION_PERMISSION = 1
        private const val REQUEST_CHECK_SETTINGS = 1
        private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
    }

}
