/*
 * Orders satellites by ascending elevation, returning -1, 0 or 1; compare just forwards to
 * compareByValue, which tests less-than, then equality.
 */
package com.obletia.satpointer.sensor

import com.obletia.satpointer.model.Satellite

class AngleComparator : Comparator<Satellite> {
    override fun compare(first: Satellite, second: Satellite): Int = compareByValue(first, second)

    fun compareByValue(first: Satellite, second: Satellite): Int {
        if (first.elevation < second.elevation)
            return -1
        return if (first.elevation == second.elevation) 0 else 1
    }
}
