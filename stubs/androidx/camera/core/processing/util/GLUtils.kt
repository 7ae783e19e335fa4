// Stand-in for androidx.camera, served by no registry under these names.
package androidx.camera.core.processing.util

import java.util.concurrent.atomic.AtomicBoolean

object GLUtils {
    fun checkInitialized(initialized: AtomicBoolean, expected: Boolean) = check(initialized.get() == expected) { "initialized: ${!expected}" }

    fun checkGlThread(glThread: Thread) = check(Thread.currentThread() === glThread) { "off the GL thread" }
}
