/*
 * When a dual-stream processor's surface request finishes, with any result, it frees the texture
 * and surface through the shared release helper and lowers the input count by one.
 */
package app.dualprocessing

import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.core.util.Consumer
import app.processing.release

class DualSurfaceCallback(val renderer: DualSurfaceProcessor, val texture: SurfaceTexture, val surface: Surface) :
    Consumer<SurfaceRequest.Result> {
    override fun accept(value: SurfaceRequest.Result) {
        release(texture, surface)
        renderer.inputCount--
    }
}
