package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper

/** A thread with a Looper: checks that code runs on it, and runs code on it. */
class ThreadController(private val looper: Looper) {
    fun isCurrent(): Boolean = Looper.myLooper() == looper

    fun checkThread() {
        check(isCurrent()) { "Not ${looper.thread.name} thread" }
    }

    fun post(block: () -> Unit) {
        // A new Handler is made on each call, and the block runs on a later loop turn even when
        // called from this thread.
        Handler(looper).post { block() }
    }

    /** Runs [block] now when on this thread, otherwise posts it. */
    fun execute(block: () -> Unit) {
        if (isCurrent()) block() else post(block)
    }
}
