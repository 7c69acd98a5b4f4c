/*
 * Both satellite adapters write a satellite's fields under these keys; SATELLITE_POLARIZATION
 * carries the satellite's tilt value.
 */
package com.obletia.satpointer.utils

/**
 * Names of the extras that the satellite lists hand to the details screen.
 */
object ExtraKeys {
    const val SATELLITE_ID = "satellite_id"
    const val SATELLITE_NAME = "satellite_name"
    const val SATELLITE_LONGITUDE = "satellite_longitude"
    const val SATELLITE_POLARIZATION = "satellite_polarization"
    const val SATELLITE_AZIMUTH = "satellite_azimuth"
    const val SATELLITE_ELEVATION = "satellite_elevation"
    const val SATELLITE_FAVORITE = "satellite_favorite"
}
