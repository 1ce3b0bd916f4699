package rs.lib.mp.task

/** The base that concrete tasks extend; Java code sees tasks as their supertype BaseTask. */
open class Task : BaseTask() {
    /** Finishes the task by hand. */
    fun done() = finish()

    /** Told when a task finishes. */
    fun interface Callback {
        // The event's task is the task that finished.
        fun onFinish(event: TaskEvent)
    }
}
