package helpers

import rs.lib.mp.thread.ThreadUtil

/** Guards code that must run on the main thread. */
object ThreadGuard {
    @JvmStatic
    fun check() {
        if (!ThreadUtil.isMainThread()) throw IllegalStateException("Not main thread")
    }
}
