package rs.lib.mp.thread

import android.os.Looper

/**
 * Each current() call makes a new controller for the same main Looper.
 */
object ThreadUtil {
    /** The main thread (Android's main Looper), where the model and the options live. */
    @JvmStatic
    fun current(): ThreadController = ThreadController(Looper.getMainLooper())

    @JvmStatic
    fun isMainThread(): Boolean = current().isCurrent()
}
