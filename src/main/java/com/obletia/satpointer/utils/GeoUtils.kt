/*
 * Stateless helpers for screen size in pixels, degree and number formatting, dp-to-pixel
 * conversion, and low-pass smoothing of sensor arrays. Screen values are read from
 * Resources.getSystem() rather than from a Context.
 */
package com.obletia.satpointer.utils

import android.content.Context
import android.content.res.Resources
import java.text.NumberFormat
import java.util.Locale

object GeoUtils {
    private var smoothingFactor: Float = 0.02f

    fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the resource does not exist, and then the height stays 0.
        if (resourceId > 0)
            result = Resources.getSystem().getDimensionPixelSize(resourceId)
        return result
    }

    val screenWidth: Int
        get() = Resources.getSystem().displayMetrics.widthPixels

    fun getScreenRatio(dpiRatio: Float): Int {

        // This works out to the screen width divided by dpiRatio. For example, a width of 1080
        // with a ratio of 2.0 gives 540.
        return (screenWidth * screenHeight / (screenHeight * dpiRatio)).toInt()
    }

    val screenHeight: Int
        get() = Resources.getSystem().displayMetrics.heightPixels

    fun formatLatitude(latitude: Float): String {
        // toInt truncates toward zero, so fractions of a second are dropped. For -33.8688: the
        // seconds are -121927, giving S. Degrees are -33, and abs(-3127) gives 52 minutes and 7
        // seconds, so the result is 33° 52' 7" S.
        val coordinateSeconds = (latitude * 3600).toInt()
        val directionFlag = if (coordinateSeconds >= 0) "N" else "S"
        val degrees = coordinateSeconds / 3600
        val minutes: Int = Math.abs(coordinateSeconds % 3600) / 60
        val seconds: Int = Math.abs(coordinateSeconds % 3600) % 60

        return String.format("%d° %d' %d\" %s", Math.abs(degrees), minutes, seconds, directionFlag)
    }

    fun formatLongitude(longitude: Float): String {
        val coordinateSeconds = (longitude * 3600).toInt()
        val directionFlag = if (coordinateSeconds >= 0) "E" else "W"
        val degrees = coordinateSeconds / 3600
        val minutes: Int = Math.abs(coordinateSeconds % 3600) / 60
        val seconds: Int = Math.abs(coordinateSeconds % 3600) % 60

        return String.format("%d° %d' %d\" %s", Math.abs(degrees), minutes, seconds, directionFlag)
    }

    fun formatDecimal(decimal: Float): String {
        // The English locale fixes the separators, so 1234.5 becomes "1,234.50".
        return NumberFormat.getInstance(Locale.ENGLISH).run {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
            format(decimal.toDouble())
        }
    }

    fun dpToPx(context: Context, dp: Float): Int {
        val r = context.resources
        return (dp * r.displayMetrics.density).toInt()
    }

    // Low-pass filter: moves the old values a small step towards the new ones.
    fun smooth(newValues: FloatArray, oldValues: FloatArray?): FloatArray? {
        // When oldValues is null, the new array itself is returned and becomes the array that the
        // next call changes in place.
        if (oldValues == null) {
            return newValues
        }
        for (i in newValues.indices) {
            // Each value moves 2% of the gap toward its new value. For example, an old 10 and a
            // new 20 give 10.2. oldValues must be at least as long as newValues.
            oldValues[i] = oldValues[i] + smoothingFactor * (newValues[i] - oldValues[i])
        }
        return oldValues
    }
}
