package app

import org.robolectric.internal.ClassTracker
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric makes a new Application for each test in one JVM, where a device makes one per
 * process: before each test's app starts, the Picasso singleton that the last one's start set is
 * cleared (only once Picasso is loaded: its static start needs the main looper, not there yet).
 */
class OneAppPerProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val loader = javaClass.classLoader
        // Checked first because Class.forName with initialize true would run Picasso's static
        // start.
        if (!(loader as ClassTracker).isClassLoaded(PICASSO)) return
        // A static field, so the target object is null.
        Class.forName(PICASSO, true, loader).getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    private companion object {
        const val PICASSO = "com.squareup.picasso.Picasso"
    }
}
