// Stand-in for androidx.room, served by no registry under these names.
package androidx.room

import java.util.concurrent.Executor

/** Runs its tasks one after another; [b] starts the next. */
class TransactionExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    override fun execute(command: Runnable) {
        tasks.addLast(Runnable { a(command, this) })
        if (active == null) b()
    }

    fun b() = tasks.removeFirstOrNull().also { active = it }?.let(executor::execute)

    companion object {
        fun a(task: Runnable, executor: TransactionExecutor) = try { task.run() } finally { executor.b() }
    }
}

class MultiInstanceInvalidationClient {
    val observers = mutableListOf<(Set<String>) -> Unit>()
}

object `MultiInstanceInvalidationClient$callback$1` {
    fun b(client: MultiInstanceInvalidationClient, tables: Array<String>) = client.observers.forEach { it(tables.toSet()) }
}
