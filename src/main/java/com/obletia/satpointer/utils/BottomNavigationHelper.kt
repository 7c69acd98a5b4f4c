/*
 * Sets a BottomNavigationView's label mode and item translation through the Material component's
 * own properties.
 */
package com.obletia.satpointer.utils

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode

object BottomNavigationHelper {
    /**
     * Keeps every item's label shown and the items still, however many there are.
     */
    fun disableShiftMode(view: BottomNavigationView) {
        view.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        view.isItemHorizontalTranslationEnabled = false
    }
}
