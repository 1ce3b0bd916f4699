package backend

/** Stand-in for the store's in-app update service (not reachable from these machines): it never offers an update. */
object StoreUpdateService {
    fun isUpdateAvailable() = false
}
