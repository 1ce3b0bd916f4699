package app.host

import android.content.res.Configuration

/** Keeps the app's current configuration; it hears every configuration change first. */
class ConfigurationHandler {
    var configuration: Configuration? = null
        private set

    fun onConfigurationChanged(configuration: Configuration) {
        this.configuration = Configuration(configuration)
    }
}
