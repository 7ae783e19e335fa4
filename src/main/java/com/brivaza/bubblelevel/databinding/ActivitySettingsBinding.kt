/*
 * Looks up the settings screen's views by id once, when the binding is built, so the activity
 * reaches them as fields rather than searching each time.
 */
package com.brivaza.bubblelevel.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.brivaza.bubblelevel.R

class ActivitySettingsBinding(val root: View) {
    val themeColorRow: View = root.findViewById(R.id.theme_color_row)
    val alertColorRow: View = root.findViewById(R.id.alert_color_row)
    val colorPreview: View = root.findViewById(R.id.color_preview)
    val thresholdRow: View = root.findViewById(R.id.threshold_row)
    val thresholdValue: TextView = root.findViewById(R.id.threshold_value)
    val languageRow: View = root.findViewById(R.id.language_row)
    val proFeatures: LinearLayout = root.findViewById(R.id.pro_features)
    val unlockButton: TextView = root.findViewById(R.id.unlock_button)

    companion object {
        // Inflated with no parent, so the root's own layout attributes are dropped; the caller
        // must set root as the content view.
        fun inflate(inflater: LayoutInflater) = ActivitySettingsBinding(inflater.inflate(R.layout.activity_settings, null))
    }
}
