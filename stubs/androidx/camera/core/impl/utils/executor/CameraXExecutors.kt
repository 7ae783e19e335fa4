// Stand-in for androidx.camera, served by no registry under these names.
package androidx.camera.core.impl.utils.executor

import java.util.concurrent.Executor

object CameraXExecutors {
    fun directExecutor() = Executor(Runnable::run)
}
