package rs.lib.mp.task

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/** A piece of work that is started once and reports its finish on [onFinishSignal]. */
open class BaseTask {
    @JvmField
    val onFinishSignal = EventDispatcher<Event>()

    /** Called when the task finishes, before [onFinishSignal]. */
    @JvmField
    var onFinishCallback: Task.Callback? = null
    var isStarted = false
        private set
    var isFinished = false
        protected set

    /** Why the task failed; null when it succeeded. */
    var error: Exception? = null
        protected set
    val isSuccess: Boolean
        get() = error == null

    fun start() {
        check(!isStarted) { "Task already started" }
        isStarted = true
        doStart()
    }

    protected open fun doStart() {}

    /** Runs first when the task finishes. */
    protected open fun doFinish(event: TaskEvent) {}

    protected fun finish() {
        isFinished = true
        val event = TaskEvent(TaskEvent.FINISH).also { it.setTarget(this) }
        doFinish(event)
        onFinishCallback?.onFinish(event)
        onFinishSignal.dispatch(event)
    }
}
