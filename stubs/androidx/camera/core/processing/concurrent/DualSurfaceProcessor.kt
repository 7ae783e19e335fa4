// Stand-in for androidx.camera, served by no registry under these names; a renderer is not rebuilt.
package androidx.camera.core.processing.concurrent

import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.Surface
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.processing.OpenGlRenderer
import java.util.concurrent.Executor

class DualSurfaceProcessor(val glRenderer: OpenGlRenderer, val executor: Executor, val handler: Handler) : SurfaceTexture.OnFrameAvailableListener {
    var inputCount = 0
    var primaryTexture: SurfaceTexture? = null
    var secondaryTexture: SurfaceTexture? = null
    val outputSurfaces = mutableMapOf<SurfaceOutput, Surface>()
    override fun onFrameAvailable(texture: SurfaceTexture) = texture.updateTexImage()
}
