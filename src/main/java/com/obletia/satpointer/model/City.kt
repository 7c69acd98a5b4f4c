/*
 * Holds a city's name, coordinates and country name, all optional and mutable.
 */
package com.obletia.satpointer.model

data class City(var name: String? = null,
                var longitude: Float? = null,
                var latitude: Float? = null,
                var countryName: String? = null)
