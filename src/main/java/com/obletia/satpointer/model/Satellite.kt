/*
 * Stores a geostationary satellite as a Realm object and computes the azimuth, elevation and tilt
 * that a dish at a given site needs to point at it. Instances are built directly or from a JSON
 * record, and a favourite flag marks saved ones, which isSaved checks against the default Realm.
 * Each calculate method takes the observer's latitude and longitude and the satellite's longitude
 * in degrees and works in radians. Each writes its result in degrees into its own field rather
 * than returning it, so callers read azimuth, elevation or tilt after the call.
 */
package com.obletia.satpointer.model

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import org.json.JSONException
import org.json.JSONObject

/**
 * Realm needs the class to be open and to have the no-argument constructor, which the other
 * constructors delegate to.
 */
open class Satellite() : RealmObject()
{
    var id = 0
    var noradId = 0
    var name = ""
    var longitude = 0f
    var aliases: RealmList<String>? = null
    var details: String? = null
    /**
     * Private, but isSaved queries by this field's name, so renaming it breaks that query.
     */
    private var isFavorite: Boolean = false
    var azimuth = 0f
    var elevation = 0f
    var tilt = 0f

    val isSaved: Boolean
        get() {
            // Matches this satellite's own favourite flag by its id, which no other satellite has,
            // on an instance that is closed again.
            val sats = Realm.getDefaultInstance().use { it.where(Satellite::class.java).equalTo("isFavorite", true).equalTo("id", this.id).findFirst() }
            return sats != null
        }

    constructor(id: Int, name: String, longitude: Float) : this() {
        this.id = id
        this.name = name
        this.longitude = longitude
        this.isFavorite = false
    }

    /**
     * Reads the keys in order. If a key is missing, the JSONException is printed and the fields
     * from that key onward keep their defaults, so a bad record yields a satellite with an empty
     * name or zero longitude rather than a failure.
     */
    constructor(id: Int, satellite: JSONObject) : this() {
        try {
            this.id = id
            this.name = satellite.getString("Current Official Name of Satellite")
            this.longitude = satellite.getDouble("Longitude of GEO (degrees)").toFloat()
            this.noradId = satellite.getInt("NORAD Number")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        this.isFavorite = false
    }

    fun setFavorite(isFavorite: Boolean) {
        this.isFavorite = isFavorite
    }

    fun calculateAzimuth(latitude: Float, longitude: Float, satLong: Float) {
        val satLongitude = Math.toRadians(satLong.toDouble())
        val lat = Math.toRadians(latitude.toDouble())
        val lon = Math.toRadians(longitude.toDouble())
        val deltaLon = satLongitude - lon
        // Central angle between the site and the point under the satellite on the equator; the 0.0
        // terms are that point's latitude. Example: a site at 45°N 0°E and a satellite at 10°E
        // give cos alpha = 0.7071 × 0.9848 ≈ 0.696, so alpha ≈ 45.9°.
        val alpha = Math.acos(Math.sin(0.0) * Math.sin(lat) + Math.cos(0.0) * Math.cos(lat) * Math.cos(deltaLon))
        // asin only returns −90° to 90°, so the branches below move the angle into the right
        // quadrant; in the example, asin(0.1736 / 0.718) ≈ 14.0°.
        this.azimuth = Math.toDegrees(Math.asin(Math.cos(0.0) * Math.sin(deltaLon) / Math.sin(alpha))).toFloat()

        // Corrects the quadrant by hemisphere and side. A northern site gets 180 minus the angle
        // (166° in the example), a southern site with the satellite to the west gets 360 added,
        // and a southern site with the satellite to the east keeps the angle. A site on the
        // equator or at the satellite's longitude matches no branch and keeps the raw asin value.
        if (0.0 > lat && satLongitude > lon) {
            //nothing to do
        } else if (0.0 < lat && satLongitude < lon) {
            this.azimuth = 180 - this.azimuth
        } else if (0.0 < lat && satLongitude > lon) {
            this.azimuth = 180 - this.azimuth
        } else if (0.0 > lat && satLongitude < lon) {
            this.azimuth = this.azimuth + 360
        }
    }

    // Elevation angle towards a geostationary satellite
    fun calculateElevation(latitude: Float, longitude: Float, satelliteLongitude: Float) {
        val lat = Math.toRadians(latitude.toDouble())
        val lon = Math.toRadians(longitude.toDouble())
        val satLongitude = Math.toRadians(satelliteLongitude.toDouble())
        val deltaLon = satLongitude - lon
        // When this product falls below R, the numerator turns negative and the elevation comes
        // out below the horizon.
        val I = Math.cos(deltaLon) * Math.cos(lat)
        val R = 0.1512f.toDouble()
        val h = 1.0
        // Example: a site at 45°N and at the satellite's longitude gives I = 0.7071, so
        // atan(0.5559 / 0.7071) ≈ 38.2°.
        this.elevation = Math.toDegrees(Math.atan((I - R) / Math.sqrt(h - Math.pow(Math.cos(deltaLon), 2.0) * Math.pow(Math.cos(lat), 2.0)))).toFloat()
    }

    fun calculateTilt(latitude: Float, longitude: Float, satLongitude: Float) {
        val lat = Math.toRadians(latitude.toDouble())
        val lon = Math.toRadians(longitude.toDouble())
        val satLon = Math.toRadians(satLongitude.toDouble())
        // Takes atan2 of tan|lat| against the sine of the longitude gap and subtracts 90. At the
        // satellite's longitude the sine is 0, atan2 gives 90 and the tilt is 0. At 45°N with the
        // satellite 10° east, atan2(1, 0.1736) ≈ 80.2°, so the tilt is ≈ −9.8°.
        this.tilt = (Math.toDegrees(Math.atan2(Math.tan(Math.abs(lat)), Math.sin(satLon - lon))) - 90).toFloat()
        // Flips the sign for southern sites, because abs(lat) above drops the hemisphere.
        if (lat < 0) this.tilt = -this.tilt
    }
}
