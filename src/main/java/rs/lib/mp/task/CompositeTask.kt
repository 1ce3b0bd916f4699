package rs.lib.mp.task

/**
 * Watches running tasks: in watcher mode it counts as finished while none of the tasks added is
 * running, and finishes again each time the last of them is done.
 */
open class CompositeTask : Task() {
    private val running = ArrayList<BaseTask>()
    private var isWatcher = false

    fun setWatcher(watcher: Boolean) {
        isWatcher = watcher
        isFinished = watcher && running.isEmpty()
    }

    fun add(task: BaseTask) {
        if (task.isFinished) return
        running.add(task)
        isFinished = false
        task.onFinishSignal.once { onTaskFinish(task) }
    }

    private fun onTaskFinish(task: BaseTask) {
        running.remove(task)
        if (running.isEmpty() && isWatcher) finish()
    }
}
