// Stand-in for androidx.camera, served by no registry under these names; a camera is not rebuilt.
package androidx.camera.core.impl

import android.util.Log
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.atomic.AtomicInteger

/** Lock [a], use count [b], closed [c]; [e] completes when it terminates. */
class DeferrableSurface(val e: ListenableFuture<Void?>) {
    val a = Any()
    var b = 0
    var c = false

    init { m.incrementAndGet(); n.incrementAndGet() }

    fun e(used: Int, total: Int, message: String) = Log.d("DeferrableSurface", "$message[total_surfaces=$total, used_surfaces=$used]")

    companion object {
        val m = AtomicInteger() // made
        val n = AtomicInteger() // in use
    }
}

class SessionConfig {
    fun interface ErrorListener { fun a(sessionConfig: SessionConfig) }
}

interface ImageReaderProxy {
    fun interface OnImageAvailableListener { fun onImageAvailable(imageReader: ImageReaderProxy) }
}
