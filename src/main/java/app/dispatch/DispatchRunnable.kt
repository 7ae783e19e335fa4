/*
 * Runs one posted task, chosen by the integer kind, on the target and argument given to the
 * constructor. Fifteen numbered branches and a fallback cover font delivery, job completion,
 * back-handling and Room invalidation setup, future chaining, surface release and termination
 * checks, main-activity updates, and attaching camera input and output surfaces to GL processors.
 * Each branch casts target, and nearly each casts argument, to the types it expects, so the caller
 * must pair kind with matching objects or run throws ClassCastException. The class keeps no state
 * of its own between runs, only the three constructor values.
 */
package app.dispatch

import android.app.job.JobParameters
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.view.Surface
import androidx.activity.BackInvokerObserver
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.camera.camera2.internal.Camera2CameraControlImpl
import androidx.camera.core.Logger
import androidx.camera.core.MetadataImageReader
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.impl.DeferrableSurface
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.utils.executor.CameraXExecutors
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.core.processing.util.GLUtils
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.content.res.ResourcesCompat
import androidx.room.InvalidationCallback
import androidx.room.MultiInstanceInvalidationClient
import androidx.room.TransactionExecutor
import app.camera.ControlResolver
import app.dualprocessing.DualSurfaceCallback
import app.output.SurfaceOutputCallback
import app.processing.RendererSurfaceCallback
import app.request.SurfaceRequestCallback
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.brivaza.bubblelevel.data.enums.SnackbarType
import com.brivaza.bubblelevel.ui.main.MainActivity
import com.brivaza.bubblelevel.ui.main.MainView

/** Runs one of several posted tasks; [kind] selects which one. */
class DispatchRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {
    /**
     * Any kind outside 0 through 14 falls to the else branch, which treats target as a
     * DualSurfaceProcessor and argument as a SurfaceOutput.
     */
    override fun run() {
        when (kind) {
            0 -> (target as ResourcesCompat.FontCallback).onFontRetrieved(argument as Typeface)
            // The false passed to jobFinished tells the job scheduler not to reschedule this job.
            1 -> (target as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)
            2 -> {
                val activity = target as ComponentActivity
                val dispatcher = argument as OnBackPressedDispatcher
                // The observer is built from both the dispatcher and the activity and then added
                // to the activity's lifecycle, so it receives that lifecycle's events from this
                // point on.
                val callback = BackInvokerObserver(dispatcher, activity)
                activity.lifecycle.addObserver(callback)
            }
            3 -> {
                val tables = argument as Array<String>
                InvalidationCallback.onInvalidation(
                    target as MultiInstanceInvalidationClient,
                    tables,
                )
            }
            4 -> TransactionExecutor.runAndScheduleNext(
                target as Runnable,
                argument as TransactionExecutor,
            )
            5 -> {
                val control = target as Camera2CameraControlImpl
                val tag = control.tag()
                val request = ControlResolver(control, tag)
                // The delegate future is driven by the resolver, and Futures.propagate copies its
                // outcome into the completer passed as argument; with the direct executor that
                // copy runs on whichever thread completes the delegate.
                val delegate = CallbackToFutureAdapter.getFuture(request)
                Futures.propagate(
                    true,
                    delegate,
                    argument as CallbackToFutureAdapter.Completer<*>,
                    CameraXExecutors.directExecutor(),
                )
            }
            6 -> (target as SessionConfig.ErrorListener).onError(argument as SessionConfig)
            // Both the Surface and the SurfaceTexture behind it are released, the Surface first.
            7 -> {
                (target as Surface).release()
                (argument as SurfaceTexture).release()
            }
            8 -> {
                val imageReader = target as MetadataImageReader
                (argument as ImageReaderProxy.OnImageAvailableListener).onImageAvailable(imageReader)
            }
            9 -> (target as Preview.SurfaceProvider).onSurfaceRequested(argument as SurfaceRequest)
            // The argument is the stack trace captured when the surface was created.
            10 -> {
                val surface = target as DeferrableSurface
                val stackTrace = argument as String
                try {
                    // get blocks this thread until the termination future finishes; if that future
                    // failed or was cancelled, get throws and control moves to the catch block,
                    // skipping the count update.
                    surface.terminationFuture.get()
                    // The shared used counter drops by one and the new value is logged with the
                    // total, so a used count of 3 is logged as 2.
                    val usageCount = DeferrableSurface.usedCount.decrementAndGet()
                    surface.logCounts(usageCount, DeferrableSurface.totalCount.get(), "Surface terminated")
                } catch (e: Exception) {
                    Logger.e(
                        "DeferrableSurface",
                        "Unexpected surface termination for $surface\nStack Trace:\n" + stackTrace,
                    )
                    // The exception is thrown inside the synchronized block, so
                    // surface.lock is released as it propagates.
                    synchronized(surface.lock) {
                        // The closed flag and use count are read while surface.lock is held, so
                        // the message shows one consistent state, and the original exception is
                        // kept as the cause.
                        throw IllegalArgumentException(
                            String.format(
                                "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                                surface,
                                surface.closed,
                                surface.useCount,
                            ),
                            e,
                        )
                    }
                }
            }
            // Stores the centre of the main view.
            11 -> {
                val activity = target as MainActivity
                val mainView = argument as MainView
                // Integer width divided by 2f gives a float, so a 1080 by 1920 view yields 540 and
                // 960, and an odd width such as 1081 yields 540.5.
                activity.centerX = mainView.width / 2f
                activity.centerY = mainView.height / 2f
            }
            12 -> {
                val activity = target as MainActivity
                val snackbarType = argument as SnackbarType
                // Only the message carried by the snackbar type is passed on.
                activity.showSnackbar(snackbarType.message)
            }
            13 -> {
                val renderer = target as DefaultSurfaceProcessor
                // inputCount is raised before the checks below, so it increases even when one of
                // them throws.
                renderer.inputCount++
                val glRenderer = renderer.glRenderer
                // Both checks must pass before a SurfaceTexture is bound to the renderer's texture
                // id: the GL renderer must be initialized and this code must run on its GL thread.
                GLUtils.checkInitialized(glRenderer.initialized, true)
                GLUtils.checkGlThread(glRenderer.glThread)
                val externalTexture = SurfaceTexture(glRenderer.textureId)
                val request = argument as SurfaceRequest
                val size = request.resolution
                // Sizing the texture's buffers to the request's resolution makes the frames the
                // camera writes match what the request asked for.
                externalTexture.setDefaultBufferSize(size.width, size.height)
                val surface = Surface(externalTexture)
                val surfaceProcessorExecutor = renderer.executor
                // Transformation updates for this request are delivered on the renderer's
                // executor.
                request.setTransformationInfoListener(surfaceProcessorExecutor, SurfaceRequestCallback(8, renderer, request))
                // The frame listener is attached only after the surface has been provided to the
                // request, and its callbacks run on renderer.handler.
                request.provideSurface(surface, surfaceProcessorExecutor, RendererSurfaceCallback(renderer, request, externalTexture, surface))
                externalTexture.setOnFrameAvailableListener(renderer, renderer.handler)
            }
            14 -> {
                val renderer = target as DualSurfaceProcessor
                renderer.inputCount++
                val request = argument as SurfaceRequest
                val glRenderer = renderer.glRenderer
                // As in the single-input branch, the renderer must be initialized and called on
                // its GL thread before a texture is created from its ids.
                GLUtils.checkInitialized(glRenderer.initialized, true)
                GLUtils.checkGlThread(glRenderer.glThread)
                // request.isPrimary picks which texture id backs this request; the same flag decides
                // below which field keeps the texture.
                val externalTexture = SurfaceTexture(if (request.isPrimary) glRenderer.primaryTextureId else glRenderer.secondaryTextureId)
                val size = request.resolution
                // The buffer size follows the request's resolution, as in the single-input branch.
                externalTexture.setDefaultBufferSize(size.width, size.height)
                val surface = Surface(externalTexture)
                val surfaceProcessorExecutor = renderer.executor
                // The callback receives the texture and surface so they can be handled once the
                // request is done with the surface.
                request.provideSurface(surface, surfaceProcessorExecutor, DualSurfaceCallback(renderer, externalTexture, surface))
                // Only the texture for the other case gets a frame listener, so frames on the
                // request.isPrimary texture are not signalled from here.
                if (request.isPrimary) {
                    renderer.primaryTexture = externalTexture
                } else {
                    renderer.secondaryTexture = externalTexture
                    externalTexture.setOnFrameAvailableListener(renderer, renderer.handler)
                }
            }
            else -> {
                val renderer = target as DualSurfaceProcessor
                val surfaceProcessorExecutor = renderer.executor
                val surfaceOutput = argument as SurfaceOutput
                // getSurface takes the renderer's executor and a callback for this output, and
                // returns the surface the GL renderer then draws into.
                val glSurface = surfaceOutput.getSurface(surfaceProcessorExecutor, SurfaceOutputCallback(2, renderer, surfaceOutput))
                renderer.glRenderer.addOutput(glSurface)
                // Each output's surface is registered with renderer.glRenderer, then recorded in
                // renderer.outputSurfaces under that output.
                renderer.outputSurfaces.put(surfaceOutput, glSurface)
            }
        }
    }
}
