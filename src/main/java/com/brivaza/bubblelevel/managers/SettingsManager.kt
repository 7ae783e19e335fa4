/*
 * Keeps settings in the private "settings" preferences file: string settings fall back to fixed
 * defaults, and a pro switch reads as on only while the unlock flag is set.
 */
package com.brivaza.bubblelevel.managers

import android.content.Context
import android.content.SharedPreferences

class SettingsManager private constructor(context: Context) {

    val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun setProFeature(key: String, on: Boolean) = prefs.edit().putBoolean(key, on).apply()

    fun isProFeatureOn(key: String) = isProFeaturesUnlocked() && prefs.getBoolean(key, false)

    fun setProFeaturesUnlocked(on: Boolean) = setProFeature("pro_features_unlocked", on)

    fun isProFeaturesUnlocked() = prefs.getBoolean("pro_features_unlocked", false)

    /**
     * A key that is neither stored nor in defaults throws NoSuchElementException.
     */
    fun get(key: String): String = prefs.getString(key, null) ?: defaults.getValue(key)

    companion object {
        val defaults = mapOf("theme_color" to "#2196F3", "alert_color" to "#4CAF50", "alert_threshold" to "1")

        // Each call builds a new manager; they share state only through the preferences file.
        fun getInstance(context: Context) = SettingsManager(context.applicationContext)
    }
}
