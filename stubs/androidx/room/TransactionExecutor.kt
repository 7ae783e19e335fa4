// Stand-in for androidx.room, served by no registry under these names.
package androidx.room

import java.util.concurrent.Executor

/** Runs its tasks one after another. */
class TransactionExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    /**
     * Unlike Room's executor, which synchronizes execute and scheduleNext, these methods hold no
     * lock.
     */
    override fun execute(command: Runnable) {
        tasks.addLast(Runnable { runAndScheduleNext(command, this) })
        if (active == null) scheduleNext()
    }

    fun scheduleNext() = tasks.removeFirstOrNull().also { active = it }?.let(executor::execute)

    companion object {
        fun runAndScheduleNext(task: Runnable, executor: TransactionExecutor) = try { task.run() } finally { executor.scheduleNext() }
    }
}

class MultiInstanceInvalidationClient {
    val observers = mutableListOf<(Set<String>) -> Unit>()
}

object InvalidationCallback {
    fun onInvalidation(client: MultiInstanceInvalidationClient, tables: Array<String>) = client.observers.forEach { it(tables.toSet()) }
}
