/*
 * Defines the hint snackbars in the order they are tried, each with its dismissal key, earliest
 * launch count and message.
 */
package com.brivaza.bubblelevel.data.enums

import com.brivaza.bubblelevel.R

enum class SnackbarType(val key: String, val firstLaunch: Int, val message: Int) {
    FIRST_LAUNCH_TIP("snackbar_first_launch_dismissed", 1, R.string.snackbar_first_launch),
    UNLOCK_PRO_HINT("snackbar_unlock_pro_dismissed", 3, R.string.snackbar_unlock_pro),
}
