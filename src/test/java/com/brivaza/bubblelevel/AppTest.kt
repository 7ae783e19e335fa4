/*
 * Robolectric tests drive the app's activities and the numbered DispatchRunnable handlers on the
 * main looper, and steer billing through BillingClient's shared catalogue and purchase list.
 * Activities are built through setup and the looper is drained so posted work has run; billing
 * results from another thread are awaited by polling. Handler checks pass a kind number, a target
 * and an argument, and compare the side effects gathered in got. Start separately prints both
 * screens' text and saves them as PNG files.
 */
package com.brivaza.bubblelevel

import android.app.Activity
import android.app.job.JobParameters
import android.graphics.*
import android.graphics.drawable.ColorDrawable
import android.hardware.*
import android.os.*
import android.util.Size
import android.view.*
import android.widget.TextView
import androidx.activity.*
import androidx.camera.camera2.internal.Camera2CameraControlImpl
import androidx.camera.core.*
import androidx.camera.core.impl.*
import androidx.camera.core.processing.*
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.content.res.ResourcesCompat
import androidx.room.*
import androidx.savedstate.SavedStateRegistry
import app.camera.util.Function1Adapter
import app.dispatch.DispatchRunnable
import app.lifecycle.StateLifecycleObserver
import com.android.billingclient.api.*
import com.brivaza.bubblelevel.managers.SettingsManager
import com.brivaza.bubblelevel.ui.main.MainActivity
import com.brivaza.bubblelevel.ui.settings.SettingsActivity
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import java.io.File
import java.time.Duration.ofMillis
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.getField

private val looper get() = shadowOf(Looper.getMainLooper())
/**
 * setup runs create, start and resume and makes the activity visible; idling then runs tasks
 * posted to views, such as MainActivity's DispatchRunnables.
 */
private fun <T : Activity> launch(type: Class<T>) = Robolectric.buildActivity(type).setup().get().also { looper.idle() }
private fun main() = launch(MainActivity::class.java)
private fun screen() = launch(SettingsActivity::class.java)
/**
 * Sets the one-time price of the pro product; a later call replaces it, which the billing test
 * uses to show that the manager keeps its first price.
 */
private fun price(text: String) = BillingClient.catalogue.set("unlock_pro_features", ProductDetails(ProductDetails.OneTimePurchaseOfferDetails(text)))

// The price comes back from Dispatchers.IO
private fun idleUntil(done: () -> Boolean) = repeat(100) { if (!done()) looper.idle().also { Thread.sleep(20) } }.also { assertTrue(done()) }

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A separate manager over the same preferences file, so the activities' writes show here.
     */
    private val settings = SettingsManager.getInstance(app)
    private val got = mutableListOf<Any>()

    private fun snackbar(activity: Activity) = activity.findViewById<TextView>(R.id.snackbar_text).run { if (isShown) text else null }
    /**
     * Clicks a row, then clicks item in the dialog: a child of its custom view for the colour
     * swatches, or otherwise the list item at that index.
     */
    private fun pick(row: View, item: Int) = row.performClick().also {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).run { (view as ViewGroup?)?.getChildAt(item)?.performClick() ?: clickOnItem(item) }
    }
    private fun run(kind: Int, target: Any?, argument: Any?) = DispatchRunnable(kind, target, argument).run()
    /**
     * A future whose resolver passes its completer to set and labels it with an empty string.
     */
    private fun <T> future(set: (CallbackToFutureAdapter.Completer<T>) -> Unit) = CallbackToFutureAdapter.getFuture<T> { set(it); "" }

    @Test
    fun startShowsTheLevelStoresItsCentreAndOpensSettings() {
        val activity = main()
        assertTrue(activity.mainView.isShown)
        with(activity) { assertEquals(listOf(mainView.width / 2f, mainView.height / 2f), listOf(centerX, centerY)) }
        activity.findViewById<View>(R.id.settings_button).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun tiltMovesTheBubbleAndLevelTurnsItToTheAlertColour() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sensors::addSensor)
        val view = main().mainView
        // x 0.5 tilts about 2.9°, over the default threshold of 1, so the bubble keeps the default
        // theme colour; x 0 reads 0° and turns it to the default alert colour.
        for ((x, colour) in listOf(0.5f to "#2196F3", 0f to "#4CAF50")) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(1).setValues(floatArrayOf(x, 0f, 9.8f)).build())
            assertEquals(x > 0, view.bubble!!.x > view.width / 2f)
            assertEquals(Color.parseColor(colour), view.bubbleColor())
        }
    }

    @Test
    fun launchesAreCountedADismissedSnackbarStaysAwayAndBadUsageDataIsCleared() {
        val first = main()
        assertEquals(app.getString(R.string.snackbar_first_launch), snackbar(first))
        first.findViewById<View>(R.id.snackbar_dismiss).performClick()
        // If the first screen's snackbar is gone, a second launch is checked: launch 2 has the
        // first tip dismissed and is below UNLOCK_PRO_HINT's threshold of 3.
        assertNull(snackbar(first) ?: snackbar(main()))
        val usage = main().appUsageManager
        assertEquals(3, usage.getLaunchCount())
        // commit writes synchronously, so the next read sees a string where getLaunchCount expects
        // an int.
        usage.preferences.edit().putString("launch_count", "x").commit()
        assertEquals(0, usage.getLaunchCount())
        assertTrue(app.getSharedPreferences("encrypted_prefs", 0).all.isEmpty())
    }

    @Test
    fun settingsAreStoredAndShownAndProSwitchesWorkOnlyWhileUnlocked() {
        val activity = screen()
        val binding = activity.binding
        pick(binding.themeColorRow, 2)
        pick(binding.alertColorRow, 1)
        pick(binding.thresholdRow, 2)
        val bar = getField<ColorDrawable>(getField(activity.actionBar, "mContainerView"), "mBackground").color
        assertEquals(listOf("#F44336", "#4CAF50", "2"), listOf("theme_color", "alert_color", "alert_threshold").map(settings::get))
        assertEquals(listOf(0xFFF44336.toInt(), 0xFF4CAF50.toInt()), listOf(bar, binding.colorPreview.backgroundTintList!!.defaultColor))
        assertEquals("2", binding.thresholdValue.text)
        val device = app.resources.configuration.locales[0]
        // Item 2 switches the app to French; item 0 must restore the device's locale.
        pick(binding.languageRow, 2)
        assertEquals("fr", app.resources.configuration.locales[0].language)
        pick(binding.languageRow, 0)
        assertEquals(device, app.resources.configuration.locales[0])
        val switch = binding.proFeatures.getChildAt(0)
        assertFalse(switch.isEnabled)
        // Unlocking writes the preference, which the activity's listener turns into enabled
        // switches before the click.
        settings.setProFeaturesUnlocked(true)
        switch.performClick()
        // The settings window gets the flag from the switch's action, and a new MainActivity gets
        // it from the stored setting on resume.
        val flags = listOf(activity, main()).map { it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        assertTrue(switch.isEnabled && flags.all { it != 0 })
    }

    @Test
    fun billingRestoresShowsThePriceEndsUnpaidAndRetries() {
        // An owned purchase known to the client must be acknowledged and must unlock pro features
        // by the time the settings screen is up.
        val owned = Purchase("owned", Purchase.PurchaseState.PURCHASED).also { BillingClient.purchases += it }
        assertTrue(!screen().binding.unlockButton.isEnabled && owned.isAcknowledged && settings.isProFeaturesUnlocked())
        BillingClient.purchases.clear()
        price("€1")
        val activity = screen()
        val manager = activity.billingManager
        idleUntil { activity.binding.unlockButton.text.contains("€1") }
        activity.binding.unlockButton.performClick()
        // The client answers the purchase flow with a cancel, which the manager logs under its
        // tag.
        idleUntil { "Error: Purchase canceled." in ShadowLog.getLogsForTag("BillingManager").map { it.msg } }
        assertFalse(settings.isProFeaturesUnlocked())
        price("€2")
        // With the catalogue now at €2, the manager still returns the €1 it fetched first.
        assertEquals("€1", runBlocking { manager.getProductPrice() })
        settings.setProFeaturesUnlocked(true)
        manager.handlePurchase(Purchase("pending", Purchase.PurchaseState.PENDING))
        assertFalse(settings.isProFeaturesUnlocked())
        val client = manager.billingClient.apply { dropConnection() }
        // After a dropped connection, the client is not ready at 999 ms and is ready at 1000 ms.
        looper.idleFor(ofMillis(999))
        assertFalse(client.isReady)
        looper.idleFor(ofMillis(1))
        assertTrue(client.isReady)
        // With retryCount at 5, no reconnect happens within 60 s.
        manager.retryCount = 5
        client.dropConnection()
        looper.idleFor(ofMillis(60000))
        assertFalse(client.isReady)
    }

    @Test
    fun handlersDoTheirTasks() {
        run(0, object : ResourcesCompat.FontCallback() {
            override fun onFontRetrieved(typeface: Typeface) { got += typeface }
            override fun onFontRetrievalFailed(reason: Int) {}
        }, Typeface.MONOSPACE)
        // Each run below hands its target the argument, which the callback records in got; the
        // final list checks the order.
        val config = SessionConfig().also { run(6, SessionConfig.ErrorListener { got += it }, it) }
        val reader = MetadataImageReader().also { run(8, it, ImageReaderProxy.OnImageAvailableListener { got += it }) }
        val request = SurfaceRequest(Size(4, 3)).also { run(9, Preview.SurfaceProvider { got += it }, it) }
        run(3, MultiInstanceInvalidationClient().apply { observers += { got.add(it) } }, arrayOf("a"))
        // The release overrides record each release; kind 7 must free the surface before the
        // texture.
        val texture = object : SurfaceTexture(1) { override fun release() = super.release().also { got += "texture" } }
        val surface = object : Surface(texture) { override fun release() = super.release().also { got += "surface" } }.also { run(7, it, texture) }
        val started = mutableListOf<Runnable>()
        // Expected to yield 0, 1 and 2 in that order once the runnables collected in started are
        // run.
        run(4, Runnable { got += 0 }, TransactionExecutor(started::add).apply { execute { got += 1 }; execute { got += 2 } })
        lateinit var completer: CallbackToFutureAdapter.Completer<Any?>
        val result = future { completer = it }
        // The completer must be finished through the control's executor, so the future is done
        // only after the collected runnables run.
        run(5, Camera2CameraControlImpl(started::add), completer)
        started.forEach(Runnable::run)
        assertTrue(result.isDone)
        assertEquals(listOf(Typeface.MONOSPACE, config, reader, request, setOf("a"), "surface", "texture", 0, 1, 2), got)
        assertFalse(surface.isValid) // in use until here, so not finalized
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        run(1, service, JobParameters(null, "", 1, null, null, null, 0, false, false, false, null, null, null))
        assertTrue(shadowOf(service).isJobFinished && !shadowOf(service).isRescheduleNeeded)
        val provider = ProcessCameraProvider()
        assertSame(result, Function1Adapter { result }.apply(null))
        assertSame(provider, Function1Adapter { provider }.providerFunction.apply(null))
    }

    @Test
    fun lifecycleHandlersFollowTheActivity() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java)
        val activity = controller.get()
        // Kind 2 must tie the dispatcher to the activity's back-invoked dispatcher once the
        // activity is created.
        val dispatcher = OnBackPressedDispatcher().also { run(2, activity, it) }
        // Observers of kinds 0 and 1 are added before setup, so they see every event;
        // ComponentActivity's lifecycle calls them in the order they were added.
        val registry = SavedStateRegistry().also { activity.lifecycle.addObserver(StateLifecycleObserver(0, it)) }
        activity.lifecycle.addObserver(StateLifecycleObserver(1, activity))
        controller.setup()
        // Records whether saving is allowed at the moment the view's pending input events are
        // cancelled.
        activity.setContentView(object : View(activity) {
            override fun onCancelPendingInputEvents() = super.onCancelPendingInputEvents().also { got += registry.isSavingAllowed }
        })
        assertTrue(registry.isSavingAllowed && dispatcher.invoker === activity.onBackInvokedDispatcher)
        controller.pause().stop()
        // Stopping cancels input events exactly once, after saving has been disallowed.
        assertEquals(listOf(false), got)
    }

    @Test
    fun surfacesAreCountedUntilTheyEnd() {
        val inUse = DeferrableSurface.usedCount.get()
        // A surface whose future succeeds must leave the used count unchanged.
        run(10, DeferrableSurface(future { it.set(null) }), "")
        assertEquals(inUse, DeferrableSurface.usedCount.get())
        // A failed future given a trace must make the handler throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { run(10, DeferrableSurface(future { it.setException(Exception()) }), "trace") }
        val handler = Handler(Looper.getMainLooper())
        val single = DefaultSurfaceProcessor(OpenGlRenderer(1), Runnable::run, handler)
        val request = SurfaceRequest(Size(4, 3), false, 90).also { run(13, single, it) }
        // Kind 13 must take the request as one input and copy its 90° rotation to the renderer.
        assertEquals(listOf(1, 90), listOf(single.inputCount, single.glRenderer.rotationDegrees))
        request.releaseSurface()
        val dual = DualSurfaceProcessor(OpenGlRenderer(1, 2, 3), Runnable::run, handler)
        val primary = SurfaceRequest(Size(4, 3), true).also { run(14, dual, it) }
        run(14, dual, SurfaceRequest(Size(4, 3)))
        assertTrue(dual.inputCount == 2 && dual.primaryTexture != null && dual.secondaryTexture != null)
        // Releasing a request's surface must lower its processor's input count: the single
        // processor to 0 and the dual one from 2 to 1.
        primary.releaseSurface()
        assertEquals(listOf(0, 1), listOf(single.inputCount, dual.inputCount))
        val surface = Surface(SurfaceTexture(1))
        val output = SurfaceOutput(surface).also { run(15, dual, it) }
        assertEquals(listOf(setOf(surface), mapOf(output to surface)), listOf(dual.glRenderer.outputs, dual.outputSurfaces))
        // Closing the output must remove it from both the renderer and the processor's map.
        output.requestClose()
        assertTrue(dual.glRenderer.outputs.isEmpty() && dual.outputSurfaces.isEmpty())
    }
}

/** Not a test: the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // Set before launch so the settings screen can show this price.
        price("€1.99")
        val main = main()
        show(main, "main")
        println("level: bubble #${Integer.toHexString(main.mainView.bubbleColor())} at (${main.centerX}, ${main.centerY})")
        main.findViewById<View>(R.id.settings_button).performClick()
        show(Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get(), "settings")
    }

    /**
     * Idles the looper 20 times with 25 ms pauses so late billing work lands, prints the window's
     * visible text, then draws the window into a bitmap saved as target/<name>.png; the target
     * directory must already exist.
     */
    private fun show(activity: Activity, name: String) {
        repeat(20) { looper.idle().also { Thread.sleep(25) } }
        val root = activity.window.decorView
        println("== $name: ${ShadowView.innerText(root)}")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
