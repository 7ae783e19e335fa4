// Stand-in for androidx.camera, served by no registry under these names; a renderer is not rebuilt.
package androidx.camera.core.processing.concurrent

import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.Surface
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.processing.OpenGlRenderer
import java.util.concurrent.Executor

class DualSurfaceProcessor(val a: OpenGlRenderer, val c: Executor, val d: Handler) : SurfaceTexture.OnFrameAvailableListener {
    var e = 0
    var i: SurfaceTexture? = null
    var j: SurfaceTexture? = null
    val h = mutableMapOf<SurfaceOutput, Surface>()
    override fun onFrameAvailable(texture: SurfaceTexture) = texture.updateTexImage()
}
