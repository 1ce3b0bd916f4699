package helpers

import android.os.Looper

/** Guards code that must run on the main thread. */
object ThreadGuard {
    @JvmStatic
    fun check() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw IllegalStateException("Not main thread")
    }
}
