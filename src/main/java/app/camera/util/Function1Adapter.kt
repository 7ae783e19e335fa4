package app.camera.util

import androidx.arch.core.util.Function
import androidx.camera.core.impl.utils.futures.AsyncFunction
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture

class Function1Adapter(private val function: (Any?) -> Any?) : AsyncFunction<Any?, Any?> {
    override fun apply(input: Any?): ListenableFuture<Any?> {
        // When used as an AsyncFunction, the wrapped function must return a ListenableFuture; any
        // other result fails this cast.
        return function(input) as ListenableFuture<Any?>
    }

    // Function.apply clashes with AsyncFunction.apply on the JVM, so the provider mapping is exposed as its own Function
    val providerFunction: Function<Any?, ProcessCameraProvider?> = Function { input ->
        function(input) as ProcessCameraProvider?
    }
}
