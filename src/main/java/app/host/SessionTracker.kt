package app.host

import yo.lib.mp.model.options.GeneralSettings

/** Counts the app's activity sessions (an activity started while none was) into GeneralSettings. */
class SessionTracker {
    private val host = AppHost.getInstance()

    fun start() {
        host.activitySignal.add { if (host.isActive) countSession() }
        if (host.isActive) countSession()
    }

    private fun countSession() = GeneralSettings.setActivitySessionCount(GeneralSettings.getActivitySessionCount() + 1)
}
