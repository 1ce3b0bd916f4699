package yo.host

import android.app.Application
import android.content.res.Configuration
import app.host.AppHost

/** The Application class: it starts AppHost and passes it the configuration changes. */
class YoWindowApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // After super, and before anything calls AppHost.getInstance().
        AppHost.initialize(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // AppHost was initialized in onCreate, which runs before any configuration change.
        AppHost.getInstance().handleConfigurationChange(newConfig)
    }
}
