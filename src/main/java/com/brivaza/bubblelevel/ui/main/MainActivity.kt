/*
 * Runs the bubble level screen: each accelerometer reading becomes a bubble position and tilt for
 * the level view, and readings are taken only between resume and pause. Creation counts the
 * launch, shows the first undismissed snackbar whose threshold is met, and wires the settings
 * button. centerX and centerY start at zero and are not set here; while both are zero the radius
 * is 0 and the bubble is placed at (0, 0).
 */
package com.brivaza.bubblelevel.ui.main

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.dispatch.DispatchRunnable
import com.brivaza.bubblelevel.R
import com.brivaza.bubblelevel.data.enums.SnackbarType
import com.brivaza.bubblelevel.managers.AppUsageManager
import com.brivaza.bubblelevel.managers.SettingsManager
import com.brivaza.bubblelevel.ui.settings.SettingsActivity
import kotlin.math.acos
import kotlin.math.min
import kotlin.math.sqrt

class MainActivity : AppCompatActivity(), SensorEventListener {

    var centerX = 0f
    var centerY = 0f
    lateinit var mainView: MainView
    lateinit var appUsageManager: AppUsageManager
    private lateinit var sensorManager: SensorManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mainView = findViewById(R.id.main_view)
        sensorManager = getSystemService(SensorManager::class.java)
        appUsageManager = AppUsageManager(this)
        // This launch is counted first, so the first launch sees 1 and meets FIRST_LAUNCH_TIP's
        // threshold.
        val launchCount = appUsageManager.getLaunchCount() + 1
        appUsageManager.preferences.edit().putInt("launch_count", launchCount).apply()

        mainView.post(DispatchRunnable(11, this, mainView))
        // Only the first match is shown: on launch 3, with the first tip still undismissed, that
        // tip wins over UNLOCK_PRO_HINT.
        SnackbarType.entries
            .firstOrNull { launchCount >= it.firstLaunch && !appUsageManager.isSnackbarDismissed(it.key) }
            ?.let { type ->
                mainView.post(DispatchRunnable(12, this, type))
                findViewById<View>(R.id.snackbar_dismiss).setOnClickListener {
                    appUsageManager.preferences.edit().putBoolean(type.key, true).apply()
                    findViewById<View>(R.id.snackbar).visibility = View.GONE
                }
            }
        findViewById<View>(R.id.settings_button).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
    }

    fun showSnackbar(message: Int) {
        findViewById<TextView>(R.id.snackbar_text).setText(message)
        findViewById<View>(R.id.snackbar).visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI)
        // The mask confines the change to keep-screen-on, which is set or cleared from the pro
        // setting at each resume, so a change made in settings applies on return.
        window.setFlags(if (SettingsManager.getInstance(this).isProFeatureOn("keep_screen_on")) FLAG_KEEP_SCREEN_ON else 0, FLAG_KEEP_SCREEN_ON)
        mainView.invalidate()
    }

    override fun onPause() {
        sensorManager.unregisterListener(this)
        super.onPause()
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        val gravity = sqrt(x * x + y * y + z * z)
        val radius = min(centerX, centerY) * 0.9f
        // The bubble rises to the higher side
        val tilt = Math.toDegrees(acos(z / gravity).toDouble()).toFloat()
        // Each offset is the reading's share of gravity times the radius. A centre of (500, 800)
        // with x 0.5 and z 9.8 gives a radius of 450 and moves the bubble about 23 px right; since
        // x² + y² ≤ gravity², the bubble stays within that radius.
        mainView.setBubble(centerX + x / gravity * radius, centerY - y / gravity * radius, tilt)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
