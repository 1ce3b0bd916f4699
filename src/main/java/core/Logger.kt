package core

import android.util.Log
import rs.lib.mp.event.Event
import signals.Signal

/**
 * The app's log lines.
 */
object Logger {
    private const val TAG = "app"

    @JvmField
    var traceEnabled = false

    @JvmField
    var timingEnabled = false

    /** Whether lines go to Android's log. */
    @JvmField
    var consoleEnabled = true

    /** Each line logged is sent on it, as an Event whose type is the line. */
    private val signal = Signal<Event>()

    @JvmStatic
    fun getSignal(): Signal<Event> = signal

    @JvmStatic
    fun log(message: String) = log(TAG, message)

    @JvmStatic
    fun log(tag: String, message: String) {
        if (consoleEnabled) Log.i(tag, message)
        // Sent whether console output is on or not, so listeners get every line.
        signal.send(Event(message))
    }

    /** The same as [log] with a tag. */
    @JvmStatic
    fun logTagged(tag: String, message: String) = log(tag, message)

    @JvmStatic
    fun logFormat(tag: String, format: String, vararg args: Any?) = log(tag, String.format(format, *args))

    @JvmStatic
    fun logError(message: String, e: Throwable?) {
        // logError and error skip the signal and always write to Android's log, even with
        // consoleEnabled off.
        Log.e(TAG, message, e)
    }

    @JvmStatic
    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }

    // Options' problem lines (unexpected stored data).
    @JvmStatic
    fun warning(message: String) {
        Log.w(TAG, message)
    }
}
