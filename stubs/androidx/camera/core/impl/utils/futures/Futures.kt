// Stand-in for androidx.camera, served by no registry under these names.
package androidx.camera.core.impl.utils.futures

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

fun interface AsyncFunction<I, O> {
    fun apply(input: I): ListenableFuture<O>
}

object Futures {
    @Suppress("UNCHECKED_CAST")
    fun propagate(propagateCancellation: Boolean, input: ListenableFuture<*>, output: Completer<*>, executor: Executor) {
        val completer = output as Completer<Any?>
        // Unlike CameraX's Futures, this stub ignores propagateCancellation and never forwards
        // cancellation between the two futures.
        input.addListener({
            try {
                completer.set(input.get())
            } catch (e: ExecutionException) {
                completer.setException(e.cause!!)
            }
        }, executor)
    }
}
