package rs.lib.mp.task

import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadUtil

/** Starts [task] on its thread (the main thread) and finishes, with its error, when it finishes. */
class ThreadSwitchTask(private val task: Task, name: String) : Task() {
    init {
        this.name = name
    }

    override fun doStart() {
        task.onFinishSignal.add(EventListener {
            error = task.error
            // A cancelled inner task cancels this one too, so both report isCancelled.
            if (task.isCancelled) cancel() else finish()
        })
        // Skipped if this task was cancelled before the block ran.
        ThreadUtil.current().execute { if (!isFinished) task.start() }
    }

    override fun doCancel() {
        if (task.isStarted) task.cancel()
    }
}
