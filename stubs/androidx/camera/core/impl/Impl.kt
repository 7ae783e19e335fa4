// Stand-in for androidx.camera, served by no registry under these names; a camera is not rebuilt.
package androidx.camera.core.impl

import android.util.Log
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * Takes its termination future from the caller and never completes it, whereas CameraX completes
 * its own once closed and unused.
 */
class DeferrableSurface(val terminationFuture: ListenableFuture<Void?>) {
    val lock = Any()
    var useCount = 0
    var closed = false

    init { totalCount.incrementAndGet(); usedCount.incrementAndGet() }

    fun logCounts(used: Int, total: Int, message: String) = Log.d("DeferrableSurface", "$message[total_surfaces=$total, used_surfaces=$used]")

    companion object {
        val totalCount = AtomicInteger()
        val usedCount = AtomicInteger()
    }
}

class SessionConfig {
    fun interface ErrorListener { fun onError(sessionConfig: SessionConfig) }
}

interface ImageReaderProxy {
    fun interface OnImageAvailableListener { fun onImageAvailable(imageReader: ImageReaderProxy) }
}
