package rs.lib.mp.task

/** A task's failure: [id] names the kind (for example "outOfMemory"), [cause] the throwable. */
class TaskError(val id: String, cause: Throwable? = null) : Exception(id, cause)
