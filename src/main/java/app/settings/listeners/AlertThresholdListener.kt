package app.settings.listeners

import android.content.DialogInterface
import com.brivaza.bubblelevel.ui.settings.SettingsActivity

class AlertThresholdListener(private val activity: SettingsActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // which is the tapped row, so alertThresholdValues must match the dialog's item order.
        val value = activity.alertThresholdValues[which]
        activity.settingsManager.prefs.edit().putString("alert_threshold", value).apply()
        activity.binding.thresholdValue.setText(value)
        dialog.dismiss()
    }
}
