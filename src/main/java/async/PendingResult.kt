package async

/** A result that comes later; callbacks given before it comes run when it does. */
class PendingResult<T> {
    private var done = false
    private var value: T? = null
    private val waiting = ArrayList<(T?) -> Unit>()

    fun complete(result: T?) {
        value = result
        done = true
        // Done is set before the callbacks run, so a then() called from inside one runs at once.
        waiting.forEach { it(result) }
        waiting.clear()
    }

    fun then(callback: (T?) -> Unit) {
        if (done) callback(value) else waiting.add(callback)
    }
}
