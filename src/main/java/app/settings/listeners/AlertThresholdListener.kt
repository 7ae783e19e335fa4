package app.settings.listeners

import android.content.DialogInterface
import com.brivaza.bubblelevel.ui.settings.SettingsActivity

class AlertThresholdListener(private val activity: SettingsActivity) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // i is the tapped row, so alertThresholdValues must match the dialog's item order.
        val value = activity.alertThresholdValues[i]
        activity.settingsManager.prefs.edit().putString("alert_threshold", value).apply()
        activity.binding.thresholdValue.setText(value)
        di.dismiss()
    }
}
