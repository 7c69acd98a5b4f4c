package com.obletia.satpointer.utils

import com.obletia.satpointer.model.Satellite

/**
 * A single shared instance. It stays null until ensureInstance is called.
 */
class SessionState private constructor() {
    var rowCount : Int = 0
    var columnCount : Int = 0
    var pageSize : Int = 0
    var visibleStart : Int = 0
    var totalItems : Int = 0
    var offset : Float = 0f
    var satellite : Satellite? = null
    var scale : Float = 0f
    var pageNumber : Int = 0
    var visibleEnd : Int = 0

    companion object {
        var instance: SessionState? = null
            /**
             * The private setter means ensureInstance is the only way to create the instance.
             */
            private set
        fun ensureInstance(){
            if (instance == null) instance = SessionState()
        }
    }
}
