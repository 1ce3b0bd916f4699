package asserts

import common.AppFlags
import common.ErrorReporting

/** Checks of what must hold: a failed one throws while assertions are on (AppFlags), else it is reported. */
object DebugAsserts {
    fun check(condition: Boolean, message: String) {
        if (condition) return
        val e = IllegalStateException(message)
        if (AppFlags.assertionsEnabled) throw e
        ErrorReporting.report(e)
    }

    fun isEqual(a: String?, b: String?) = a == b
}
