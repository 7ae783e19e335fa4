/*
 * Copies every rotation update from a surface request into the single-stream processor's GL
 * renderer, overwriting the previous value; target must be a DefaultSurfaceProcessor.
 */
package app.request

import androidx.camera.core.SurfaceRequest
import androidx.camera.core.processing.DefaultSurfaceProcessor

/** [kind] 8: hands the request's rotation to the renderer. */
class SurfaceRequestCallback(val kind: Int, val target: Any?, val argument: Any?) : SurfaceRequest.TransformationInfoListener {
    override fun onTransformationInfoUpdate(rotationDegrees: Int) {
        (target as DefaultSurfaceProcessor).glRenderer.rotationDegrees = rotationDegrees
    }
}
