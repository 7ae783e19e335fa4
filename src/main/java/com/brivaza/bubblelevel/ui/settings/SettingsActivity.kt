/*
 * Shows and edits the settings: each row opens a dialog whose listener stores the choice, pro
 * switches are built from ProFeature entries, and a billing manager shows the price and starts a
 * purchase. The activity listens to the settings preferences, so any write, including an unlock
 * from billing, re-runs showProState to enable or disable the switches and the unlock button.
 */
package com.brivaza.bubblelevel.ui.settings

import android.app.AlertDialog
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.LinearLayout
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import app.settings.listeners.AlertThresholdListener
import app.settings.listeners.ColorOptionListener
import app.settings.listeners.LanguageOptionListener
import app.settings.listeners.ProFeatureToggleListener
import com.brivaza.bubblelevel.R
import com.brivaza.bubblelevel.data.model.ProFeature
import com.brivaza.bubblelevel.databinding.ActivitySettingsBinding
import com.brivaza.bubblelevel.managers.BillingManager
import com.brivaza.bubblelevel.managers.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Lazy, so resources are read on first use, after the activity has been created.
     */
    val alertThresholdValues: Array<String> by lazy { resources.getStringArray(R.array.alert_threshold_values) }
    lateinit var settingsManager: SettingsManager
    lateinit var binding: ActivitySettingsBinding
    lateinit var billingManager: BillingManager

    /**
     * Each entry's text is parsed as a colour; the list's order is the swatch order and the index
     * given to ColorOptionListener.
     */
    private val colorOptions = listOf(R.string.color_blue, R.string.color_green, R.string.color_red)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        settingsManager = SettingsManager.getInstance(this)
        applyThemeColor(settingsManager.get("theme_color"))
        binding.colorPreview.backgroundTintList = ColorStateList.valueOf(Color.parseColor(settingsManager.get("alert_color")))
        binding.thresholdValue.text = settingsManager.get("alert_threshold")

        binding.themeColorRow.setOnClickListener { showColorDialog("theme_color") }
        binding.alertColorRow.setOnClickListener { showColorDialog("alert_color") }
        binding.thresholdRow.setOnClickListener { dialog().setItems(alertThresholdValues, AlertThresholdListener(this)).show() }
        val languageCodes = resources.getStringArray(R.array.language_codes)
        binding.languageRow.setOnClickListener { dialog().setItems(R.array.language_names, LanguageOptionListener(languageCodes, this)).show() }
        // Its action changes this window's flag at once, while MainActivity applies the stored
        // setting on its next resume. show_angle has no action because MainView reads it at each
        // draw.
        val keepScreenOn = ProFeature("keep_screen_on", R.string.keep_screen_on) { window.setFlags(if (it) FLAG_KEEP_SCREEN_ON else 0, FLAG_KEEP_SCREEN_ON) }
        for (feature in listOf(keepScreenOn, ProFeature("show_angle", R.string.show_angle))) {
            binding.proFeatures.addView(Switch(this).apply {
                setText(feature.title)
                // Shows the raw stored value rather than isProFeatureOn, so a switch keeps its
                // saved state while locked and disabled.
                isChecked = settingsManager.prefs.getBoolean(feature.key, false)
                setOnCheckedChangeListener(ProFeatureToggleListener(this@SettingsActivity, feature))
            })
        }
        showProState()
        settingsManager.prefs.registerOnSharedPreferenceChangeListener(this)

        billingManager = BillingManager(this)
        val scope = CoroutineScope(Dispatchers.Main)
        // Once connected, shows the fetched price on the button; a null price leaves its text
        // unchanged. The scope's main dispatcher lets the block touch views.
        billingManager.connectionCallback = {
            scope.launch { billingManager.getProductPrice()?.let { binding.unlockButton.text = getString(R.string.unlock_price, it) } }
        }
        binding.unlockButton.setOnClickListener { scope.launch { billingManager.processPurchases() } }
    }

    // A purchase or a restore updates the switches and the unlock button
    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) = showProState()

    /**
     * Does nothing without an action bar; a malformed hex throws IllegalArgumentException from
     * parseColor.
     */
    fun applyThemeColor(hex: String) = actionBar?.setBackgroundDrawable(ColorDrawable(Color.parseColor(hex)))

    private fun showProState() {
        val unlocked = settingsManager.isProFeaturesUnlocked()
        // Every child of the container, so both switches, follows the unlock state; the button is
        // enabled only while locked.
        for (i in 0 until binding.proFeatures.childCount) binding.proFeatures.getChildAt(i).isEnabled = unlocked
        binding.unlockButton.isEnabled = !unlocked
    }

    private fun dialog() = AlertDialog.Builder(this)

    private fun showColorDialog(key: String) {
        val swatches = LinearLayout(this)
        // Created before the swatches so each swatch's listener can be given the dialog.
        val dialog = dialog().setView(swatches).create()
        // Each swatch gets 0 width with weight 1, so the three share the row equally, and a height
        // of 120 px.
        colorOptions.forEachIndexed { index, option ->
            swatches.addView(View(this).apply {
                setBackgroundColor(Color.parseColor(getString(option)))
                setOnClickListener(ColorOptionListener(this@SettingsActivity, colorOptions, index, key, dialog))
            }, LinearLayout.LayoutParams(0, 120, 1f))
        }
        dialog.show()
    }
}
