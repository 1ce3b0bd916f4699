package rs.lib.mp.thread

/**
 * Runs [action] once on the main thread after any number of invalidations ([invalidate]), or at
 * once when invalid and applied ([apply]).
 */
class ValidateAction(private val action: Runnable, val name: String) {
    private var isValid = true
    private var isPosted = false

    fun invalidate() {
        isValid = false
        // One post covers every invalidation until it runs.
        if (isPosted) return
        isPosted = true
        ThreadUtil.current().post {
            isPosted = false
            apply()
        }
    }

    fun apply() {
        // An apply before the posted run clears the mark, so the posted run then does nothing.
        if (isValid) return
        isValid = true
        action.run()
    }
}
