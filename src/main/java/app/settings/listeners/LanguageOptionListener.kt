/*
 * Applies the language picked in a dialog to the whole app, then closes the dialog; languageCodes
 * must follow the dialog's row order.
 */
package app.settings.listeners

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.brivaza.bubblelevel.ui.settings.SettingsActivity

class LanguageOptionListener(private val languageCodes: Array<String>, private val activity: SettingsActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val selectedLanguage = languageCodes[which]
        // An empty locale list makes the app follow the device language again; other entries are
        // read as language tags.
        if (selectedLanguage == "system") {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        } else {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(selectedLanguage))
        }
        dialog.dismiss()
    }
}
