// Stand-in for androidx.camera, served by no registry under these names; a camera is not rebuilt.
package androidx.camera.camera2.internal

import java.util.concurrent.Executor

class Camera2CameraControlImpl(val executor: Executor) {
    fun tag() = "updateSessionConfigAsync"
}
