/*
 * Saves a switch's new state for one pro feature, then passes the same state to that feature's
 * optional callback.
 */
package app.settings.listeners

import android.widget.CompoundButton
import com.brivaza.bubblelevel.data.model.ProFeature
import com.brivaza.bubblelevel.ui.settings.SettingsActivity

class ProFeatureToggleListener(private val activity: SettingsActivity, private val feature: ProFeature) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        activity.settingsManager.setProFeature(feature.key, isChecked)
        // With a null onToggle nothing runs; the preference is already saved.
        feature.onToggle?.invoke(isChecked)
    }
}
