package rs.lib.mp.task

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/** A piece of work that is started once and reports its finish on [onFinishSignal]. */
open class BaseTask {
    @JvmField
    val onFinishSignal = EventDispatcher<Event>()
    var isStarted = false
        private set
    var isFinished = false
        private set

    fun start() {
        check(!isStarted) { "Task already started" }
        isStarted = true
        doStart()
    }

    protected open fun doStart() {}

    protected fun finish() {
        isFinished = true
        onFinishSignal.dispatch(TaskEvent(TaskEvent.FINISH).also { it.setTarget(this) })
    }
}
