package rs.lib.mp.task

/**
 * Runs the tasks added to it and finishes when all of them have finished; "successive" tasks start
 * one after another. In watcher mode it only watches running tasks: it counts as finished while
 * none of the tasks added is running, and finishes again each time the last of them is done.
 */
open class CompositeTask : Task() {
    private val running = ArrayList<BaseTask>()
    private val successive = ArrayList<BaseTask>()
    private var isWatcher = false
    private var isInitDone = false

    fun setWatcher(watcher: Boolean) {
        isWatcher = watcher
        // Turning watcher mode on with nothing running marks the task finished at once, without
        // firing its finish.
        isFinished = watcher && running.isEmpty()
    }

    fun add(task: BaseTask) = add(task, false)

    /** What [flag] means is not shown by its callers; it changes nothing here. */
    fun add(task: BaseTask, flag: Boolean) = add(task, flag, PARALLEL)

    /** A task added while this one runs starts at once (a successive one after those before it). */
    fun add(task: BaseTask, flag: Boolean, mode: String) {
        // A task that has already finished is ignored, so it cannot hold the composite open.
        if (task.isFinished) return
        running.add(task)
        if (mode == SUCCESSIVE) successive.add(task)
        if (isWatcher) isFinished = false
        // once drops the listener after the first finish, and onTaskFinish ignores tasks removed
        // before then.
        task.onFinishSignal.once { onTaskFinish(task) }
        if (isInitDone && isRunning) startTasks()
    }

    /** Stops waiting for [task]. */
    fun remove(task: BaseTask) {
        running.remove(task)
        successive.remove(task)
    }

    /** Runs first at start; the tasks it adds start after it, unless it starts them itself. */
    protected open fun doInit() {}

    override fun doStart() {
        doInit()
        isInitDone = true
        startTasks()
        // With no tasks added, the composite finishes during start.
        if (running.isEmpty()) finish()
    }

    private fun startTasks() {
        for (task in running.toList()) {
            // Of the successive tasks, only the first one left starts.
            if (!task.isStarted && (task !in successive || successive.first() === task)) task.start()
        }
    }

    private fun onTaskFinish(task: BaseTask) {
        if (!running.remove(task)) return
        successive.remove(task)
        if (isWatcher) {
            if (running.isEmpty()) finish()
        } else if (isInitDone && isRunning) {
            // For example, with successive tasks A then B, A's finish removes A, so B becomes
            // first and starts.
            if (running.isEmpty()) finish() else startTasks()
        }
    }

    companion object {
        const val PARALLEL = "parallel"
        const val SUCCESSIVE = "successive"
    }
}
