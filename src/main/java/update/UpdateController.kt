package update

import backend.StoreUpdateService

/** Checks the store for a newer version of the app. */
class UpdateController {
    /**
     * Stays false until start or update has run.
     */
    var isUpdateAvailable = false
        private set

    fun start() = update()

    fun update() {
        isUpdateAvailable = StoreUpdateService.isUpdateAvailable()
    }
}
