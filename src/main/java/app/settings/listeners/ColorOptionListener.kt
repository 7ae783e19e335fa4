/*
 * Handles a tap on one color swatch: it reads the hex string behind the swatch's resource id,
 * saves it under the preference named by key, updates the screen, then closes the dialog.
 */
package app.settings.listeners

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.brivaza.bubblelevel.ui.settings.SettingsActivity

class ColorOptionListener(
    private val activity: SettingsActivity,
    private val options: List<Int>,
    private val index: Int,
    private val key: String,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        val colorHex = activity.getString(options[index])
        if (key == "theme_color") {
            activity.settingsManager.prefs.edit().putString("theme_color", colorHex).apply()
            activity.applyThemeColor(colorHex)
        } else if (key == "alert_color") {
            activity.settingsManager.prefs.edit().putString("alert_color", colorHex).apply()
            // Color.parseColor throws IllegalArgumentException on a malformed hex string, after
            // the preference is saved but before the tint and dismiss run.
            val color = Color.parseColor(colorHex)
            activity.binding.colorPreview.backgroundTintList = ColorStateList.valueOf(color)
        }
        dialog.dismiss()
    }
}
