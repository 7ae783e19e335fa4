/*
 * On any output event, removes the output from the dual processor's map and, only if it was
 * present, takes its mapped surface off the GL renderer.
 */
package app.output

import androidx.camera.core.SurfaceOutput
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.core.util.Consumer

/** [kind] 2: an output that asks to close leaves the processor. */
class SurfaceOutputCallback(val kind: Int, val target: Any?, val argument: Any?) : Consumer<SurfaceOutput.Event> {
    override fun accept(value: SurfaceOutput.Event) {
        val renderer = target as DualSurfaceProcessor
        renderer.outputSurfaces.remove(argument as SurfaceOutput)?.let(renderer.glRenderer::removeOutput)
    }
}
