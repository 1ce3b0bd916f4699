package callbacks

import android.content.Intent

/** Receives the result of a screen opened for one, as an Intent's extras. */
fun interface ResultCallback {
    /**
     * A fun interface, so a Kotlin lambda can be passed as one.
     */
    fun onResult(intent: Intent)
}
