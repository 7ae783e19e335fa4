// Stand-in for androidx.camera, served by no registry under these names; a camera is not rebuilt.
package androidx.camera.core

import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.camera.core.impl.ImageReaderProxy
import androidx.core.util.Consumer
import java.util.concurrent.Executor

object Logger {
    fun e(tag: String, message: String) = Log.e(tag, message)
}

class MetadataImageReader : ImageReaderProxy

object Preview {
    fun interface SurfaceProvider { fun onSurfaceRequested(request: SurfaceRequest) }
}

class SurfaceRequest(val resolution: Size, val isPrimary: Boolean = false, private val rotationDegrees: Int = 0) {
    class Result
    fun interface TransformationInfoListener { fun onTransformationInfoUpdate(rotationDegrees: Int) }
    private var release: Runnable? = null

    /**
     * Calls the listener once, at once, with the fixed rotation, whereas CameraX passes a
     * TransformationInfo and calls it again on every update.
     */
    fun setTransformationInfoListener(executor: Executor, listener: TransformationInfoListener) = executor.execute { listener.onTransformationInfoUpdate(rotationDegrees) }

    fun provideSurface(surface: Surface, executor: Executor, listener: Consumer<Result>) {
        release = Runnable { executor.execute { listener.accept(Result()) } }
    }

    fun releaseSurface() = release?.run() // the camera is done with the surface
}

class SurfaceOutput(private val surface: Surface) {
    class Event
    private var close: Runnable? = null

    fun getSurface(executor: Executor, listener: Consumer<Event>): Surface {
        close = Runnable { executor.execute { listener.accept(Event()) } }
        return surface
    }

    fun requestClose() = close?.run()
}
