package platform

import android.net.Uri
import async.PendingResult

/** Gives the Uri of a url. */
fun interface UriProvider {
    /**
     * The Uri comes through the pending result, not as the return value.
     */
    fun getUri(url: String): PendingResult<Uri>
}
