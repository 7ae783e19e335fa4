// Stand-in for androidx.camera, served by no registry under these names; the renderer draws nothing.
package androidx.camera.core.processing

import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.Surface
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class OpenGlRenderer(val textureId: Int, val primaryTextureId: Int = textureId, val secondaryTextureId: Int = textureId) {
    val initialized = AtomicBoolean(true)
    val glThread = Thread.currentThread()
    var rotationDegrees = 0
    val outputs = mutableSetOf<Surface>()
    fun addOutput(surface: Surface) = outputs.add(surface)
    fun removeOutput(surface: Surface) = outputs.remove(surface)
}

class DefaultSurfaceProcessor(val glRenderer: OpenGlRenderer, val executor: Executor, val handler: Handler) : SurfaceTexture.OnFrameAvailableListener {
    var inputCount = 0
    /**
     * Only latches the frame, whereas the CameraX processor also renders it to each output
     * surface.
     */
    override fun onFrameAvailable(texture: SurfaceTexture) = texture.updateTexImage()
}
