package app.host

import time.TimeUtil

/** Refreshes the app's data once it has been idle after an options save. */
class Refresher {
    /** When the last refresh ran (ms); 0 before any. */
    var lastRefreshTime = 0L
        private set

    fun refresh() {
        lastRefreshTime = TimeUtil.now()
    }
}
