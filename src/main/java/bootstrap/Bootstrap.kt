package bootstrap

import android.content.Context

/** The last step of the app's start. */
object Bootstrap {
    /**
     * Java reads it as the static Bootstrap.isDone(); only init sets it.
     */
    @JvmStatic
    var isDone = false
        private set

    @JvmStatic
    fun init(context: Context) {
        isDone = true
    }
}
