/*
 * Resolves a camera-control future on the control's executor: attachCompleter queues one task
 * there that completes with null, and returns tag as the future's debug label.
 */
package app.camera

import androidx.camera.camera2.internal.Camera2CameraControlImpl
import androidx.concurrent.futures.CallbackToFutureAdapter

/** Completes once [control] has run the session update. */
class ControlResolver(val control: Camera2CameraControlImpl, val tag: String) : CallbackToFutureAdapter.Resolver<Void?> {
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Void?>): Any {
        control.executor.execute { completer.set(null) }
        return tag
    }
}
