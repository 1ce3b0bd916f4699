package app.host

import android.app.Activity
import android.content.Context
import backend.DefaultRemoteConfig
import backend.DeviceLocationProvider
import backend.LogAnalyticsBackend
import backend.LogCrashBackend
import common.AnalyticsTracker
import common.CrashReporter
import control.ActivityController
import core.RemoteConfigSource
import geo.LocationService
import platform.PlatformService

/** Makes the app's platform parts: analytics, crash reporting, remote config, location and activity controllers. */
class PlatformFactory {
    fun createAnalyticsTracker(): AnalyticsTracker = LogAnalyticsBackend()

    fun createCrashReporter(): CrashReporter = LogCrashBackend()

    fun createActivityController(activity: Activity) = ActivityController(activity)

    fun createPlatformService() = PlatformService()

    fun createRemoteConfigSource(): RemoteConfigSource = DefaultRemoteConfig()

    fun createLocationService(context: Context, serviceId: String) = LocationService(serviceId, DeviceLocationProvider(context))

    fun titleBar() = TitleBar

    /** The title bar of an activity; a null title gives it back the app's name. */
    object TitleBar {
        fun setTitle(activity: Activity, title: String?) {
            activity.title = title ?: activity.applicationInfo.loadLabel(activity.packageManager)
        }
    }
}
