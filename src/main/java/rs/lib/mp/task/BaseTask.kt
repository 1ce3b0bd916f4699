package rs.lib.mp.task

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/** A piece of work that is started once and reports its finish on [onFinishSignal]. */
open class BaseTask {
    @JvmField
    val onFinishSignal = EventDispatcher<Event>()

    /** Called once when the task finishes (also when cancelled), before [onFinishSignal]. */
    @JvmField
    var onFinishCallback: Task.Callback? = null
    var name: String? = null
    var isStarted = false
        private set
    var isFinished = false
        protected set
    var isCancelled = false
        private set
    val isRunning: Boolean get() = isStarted && !isFinished

    /** Why the task failed; null when it succeeded. */
    var error: TaskError? = null
    val isSuccess: Boolean
        get() = error == null

    fun start() {
        // A second start throws IllegalStateException, even once the task has finished.
        check(!isStarted) { "Task already started" }
        isStarted = true
        doStart()
    }

    protected open fun doStart() {}

    /** Runs first when the task finishes. */
    protected open fun doFinish(event: TaskEvent) {}

    /** Ends the task unfinished; it still finishes. */
    fun cancel() {
        // Cancelling a finished task does nothing and leaves isCancelled false.
        if (isFinished) return
        isCancelled = true
        doCancel()
        // finish runs after doCancel, so a cancelled task notifies its listeners like a finished
        // one.
        finish()
    }

    protected open fun doCancel() {}

    protected fun finish() {
        // Guards against a second finish, such as done after cancel.
        if (isFinished) return
        isFinished = true
        val event = TaskEvent(TaskEvent.FINISH).also { it.setTarget(this) }
        doFinish(event)
        onFinishCallback?.onFinish(event)
        onFinishSignal.dispatch(event)
    }
}
