/*
 * Holds one shared, in-memory set of values for the current session, with every field starting at
 * 0 or null. instance stays null until ensureInstance() runs. Later calls reuse the existing
 * object.
 */
package com.obletia.satpointer.utils

import com.obletia.satpointer.model.Satellite

class SessionState private constructor() {
    var selectedProTab : Int = 0
    var cityChosen : Int = 0
    var locationRequested : Int = 0
    var currentPage : Int = 0
    var bestSatelliteIndex : Int = 0
    var offset : Float = 0f
    var satellite : Satellite? = null
    var bestSatelliteElevation : Float = 0f
    var firstFixApplied : Int = 0
    var hemisphereSign : Int = 0

    companion object {
        var instance: SessionState? = null
            private set
        fun ensureInstance(){
            if (instance == null) instance = SessionState()
        }
    }
}
