package rs.lib.mp.task

import rs.lib.mp.event.Event

/** An event about a task: its launch or finish. */
class TaskEvent(type: String) : Event(type) {
    /**
     * Reading this before setTarget throws UninitializedPropertyAccessException.
     */
    lateinit var task: BaseTask
        private set

    fun setTarget(target: BaseTask) {
        task = target
    }

    companion object {
        const val LAUNCH = "launch"
        const val FINISH = "finish"
    }
}
