package backend

import android.app.Activity
import core.Logger

/** Stand-in for the store app (none on these machines): it takes the request to open an app's page, logs it and keeps it as [lastPage]. */
object StoreApp {
    var lastPage: String? = null
        private set

    @JvmStatic
    fun openPage(activity: Activity, packageName: String) {
        lastPage = "details?id=$packageName"
        Logger.log("store", "open $lastPage")
    }
}
