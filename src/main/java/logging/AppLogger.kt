package logging

import core.Logger

/**
 * Debug log lines that are written only while switched on; errors are always written.
 */
class AppLogger {
    private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    companion object {
        @JvmField
        val instance = AppLogger()

        @JvmStatic
        fun log(tag: String, message: String) {
            // Reads the shared instance's switch, so setEnabled on any other AppLogger has no
            // effect here.
            if (instance.enabled) Logger.log(tag, message)
        }

        @JvmStatic
        fun error(tag: String, message: String) = Logger.error(tag, message)
    }
}
