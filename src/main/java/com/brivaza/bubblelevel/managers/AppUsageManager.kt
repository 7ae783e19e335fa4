/*
 * Keeps app usage values for MainActivity in encrypted shared preferences: a launch count and
 * per-key Snackbar dismissal flags. The store is built in the constructor. Whenever building or
 * reading it throws, recreatePreferences wipes the underlying file and builds a new store. A
 * failed read therefore returns the default value and also discards every stored entry.
 */
package com.brivaza.bubblelevel.managers

import android.content.Context
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.brivaza.bubblelevel.ui.main.MainActivity

class AppUsageManager(val activity: MainActivity) {

    /**
     * Reassigned after any failed read, so an instance fetched earlier may no longer be the one in
     * use.
     */
    var preferences: EncryptedSharedPreferences

    init {
        val builder = MasterKey.Builder(activity)
        builder.b()
        val masterKey = builder.build()

        // Initialize encrypted preferences with error handling
        preferences = try {
            EncryptedSharedPreferences.create(
                activity,
                masterKey
            )
        } catch (e: Exception) {
            Log.e("AppUsageManager", "Error initializing EncryptedSharedPreferences. Clearing corrupted data.", e)
            // This runs before preferences is assigned, which works because recreatePreferences
            // never reads that field.
            recreatePreferences()
        }
    }

    fun getLaunchCount(): Int {
        return try {
            preferences.getInt("launch_count", 0)
        } catch (e: Exception) {
            Log.e("AppUsageManager", "Error reading launch count. Attempting recovery.", e)
            preferences = recreatePreferences() // Reinitialize safely
            // After a failed read the store has been wiped, so a failed read reports the same zero
            // as a first launch.
            0
        }
    }

    // Recreate EncryptedSharedPreferences by clearing the data
    fun recreatePreferences(): EncryptedSharedPreferences {
        // Clears the plain file named encrypted_prefs before building the encrypted store again.
        val rawPreferences = activity.getSharedPreferences("encrypted_prefs", Context.MODE_PRIVATE)
        rawPreferences.edit().clear().apply() // Clear corrupted data

        val builder = MasterKey.Builder(activity)
        builder.b()
        val masterKey = builder.build()

        return EncryptedSharedPreferences.create(
            activity,
            masterKey
        )
    }

    fun isSnackbarDismissed(key: String): Boolean {
        return try {
            preferences.getBoolean(key, false)
        } catch (e: Exception) {
            Log.e("AppUsageManager", "Error checking Snackbar dismissed state for key: $key. Attempting recovery.", e)
            preferences = recreatePreferences() // Reinitialize safely
            false
        }
    }
}
