// Stand-in for androidx.appcompat, served by no registry beside androidx.activity's.
package androidx.appcompat.app

import android.app.ActivityThread
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import androidx.activity.ComponentActivity
import androidx.core.os.LocaleListCompat

open class AppCompatActivity : ComponentActivity()

typealias AlertDialog = android.app.AlertDialog

object AppCompatDelegate {
    /**
     * Only updates application resources; the real call also recreates running activities.
     */
    fun setApplicationLocales(locales: LocaleListCompat) {
        val resources = ActivityThread.currentApplication().resources
        val config = Configuration(resources.configuration)
        config.setLocales(if (locales.isEmpty) Resources.getSystem().configuration.locales else locales.unwrap() as LocaleList)
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
