// Stand-in for androidx.camera, served by no registry under these names; the renderer draws nothing.
package androidx.camera.core.processing

import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.Surface
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Initialised ([a]) on the thread that makes it ([c]). */
class OpenGlRenderer(val m: Int, val n: Int = m, val o: Int = m) {
    val a = AtomicBoolean(true)
    val c: Thread = Thread.currentThread()
    var rotationDegrees = 0
    val outputs = mutableSetOf<Surface>()
    fun g(surface: Surface) = outputs.add(surface)
    fun h(surface: Surface) = outputs.remove(surface)
}

class DefaultSurfaceProcessor(val a: OpenGlRenderer, val c: Executor, val d: Handler) : SurfaceTexture.OnFrameAvailableListener {
    var i = 0
    override fun onFrameAvailable(texture: SurfaceTexture) = texture.updateTexImage()
}
