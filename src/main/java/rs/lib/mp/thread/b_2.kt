package rs.lib.mp.thread

/**
 * Runs [action] once on the main thread after any number of invalidations ([j]), or at once
 * when invalid and applied ([g]).
 */
class b_2(private val action: Runnable, val name: String) {
    private var isValid = true
    private var isPosted = false

    fun j() {
        isValid = false
        if (isPosted) return
        isPosted = true
        ThreadUtil.current().post {
            isPosted = false
            g()
        }
    }

    fun g() {
        if (isValid) return
        isValid = true
        action.run()
    }
}
