// Stand-in for androidx.activity, served by no registry under these names.
package androidx.activity

import android.app.Activity
import android.os.Bundle
import android.window.OnBackInvokedDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

class ActivityLifecycle(private val owner: LifecycleOwner) : Lifecycle() {
    private val observers = mutableListOf<LifecycleObserver>()
    override var currentState = State.INITIALIZED
    override fun addObserver(observer: LifecycleObserver) { observers += observer }
    override fun removeObserver(observer: LifecycleObserver) { observers -= observer }
    fun handleLifecycleEvent(event: Event) {
        currentState = event.targetState
        observers.toList().forEach { (it as LifecycleEventObserver).onStateChanged(owner, event) }
    }
}

open class ComponentActivity : Activity(), LifecycleOwner {
    override val lifecycle = ActivityLifecycle(this)
    /**
     * Only create, start and stop reach observers, with no catch-up for late ones; the real
     * activity also dispatches resume, pause and destroy and replays missed events.
     */
    override fun onCreate(savedInstanceState: Bundle?) = super.onCreate(savedInstanceState).also { lifecycle.handleLifecycleEvent(Event.ON_CREATE) }
    override fun onStart() = super.onStart().also { lifecycle.handleLifecycleEvent(Event.ON_START) }
    override fun onStop() = lifecycle.handleLifecycleEvent(Event.ON_STOP).also { super.onStop() }
}

class OnBackPressedDispatcher {
    var invoker: OnBackInvokedDispatcher? = null
}

/** Ties [dispatcher] to [activity] once it is created. */
class BackInvokerObserver(val dispatcher: OnBackPressedDispatcher, val activity: ComponentActivity) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Event) {
        if (event == Event.ON_CREATE) dispatcher.invoker = activity.onBackInvokedDispatcher
    }
}
