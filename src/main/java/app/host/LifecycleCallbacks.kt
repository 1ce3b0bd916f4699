package app.host

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Tells AppHost of the app's activities starting and stopping, pausing and resuming. */
class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    private val host: AppHost
        get() = AppHost.getInstance()

    override fun onActivityStarted(activity: Activity) = host.onActivityStarted()

    override fun onActivityStopped(activity: Activity) = host.onActivityStopped(activity.isChangingConfigurations)

    override fun onActivityResumed(activity: Activity) = host.markResumed()

    override fun onActivityPaused(activity: Activity) = host.markPaused()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
