/*
 * Reacts to lifecycle events in one of two ways chosen by kind: kind 0 lets the SavedStateRegistry
 * in owner save only from ON_START until ON_STOP, and any other kind cancels the owning activity's
 * pending input events on ON_STOP. All other events are ignored.
 */
package app.lifecycle

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry

/** Lifecycle observer whose behaviour is selected by [kind]. */
class StateLifecycleObserver(val kind: Int, val owner: Any?) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // The source argument is not used; only kind, owner and event decide what happens.
        when (kind) {
            0 -> {
                val savedStateRegistry = owner as SavedStateRegistry
                if (event == Lifecycle.Event.ON_START) {
                    savedStateRegistry.isSavingAllowed = true
                } else if (event == Lifecycle.Event.ON_STOP) {
                    savedStateRegistry.isSavingAllowed = false
                }
            }
            else -> {
                if (event == Lifecycle.Event.ON_STOP) {
                    // Both the window and the decor view can be absent, since peekDecorView does
                    // not create one, and in that case nothing is cancelled.
                    val decorView = (owner as ComponentActivity).window?.peekDecorView()
                    if (decorView != null) {
                        decorView.cancelPendingInputEvents()
                    }
                }
            }
        }
    }
}
