/*
 * Frees a single-stream processor's input when its surface request finishes, and defines the
 * release helper that the dual-stream callback also calls.
 */
package app.processing

import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.core.util.Consumer

/** Once the request is done with the surface, releases it and lowers the count. */
class RendererSurfaceCallback(
    val renderer: DefaultSurfaceProcessor,
    val request: SurfaceRequest,
    val texture: SurfaceTexture,
    val surface: Surface,
) : Consumer<SurfaceRequest.Result> {
    override fun accept(value: SurfaceRequest.Result) {
        release(texture, surface)
        renderer.inputCount--
    }
}

/**
 * Clears the frame listener before releasing, so no frame callback arrives for a released texture;
 * the surface is released last.
 */
fun release(texture: SurfaceTexture, surface: Surface) {
    texture.setOnFrameAvailableListener(null)
    texture.release()
    surface.release()
}
