package app.main

import android.net.Uri
import async.PendingResult

/** Gives the Uri of a file url. */
class FileUris {
    fun getUri(url: String): PendingResult<Uri> = PendingResult<Uri>().apply { complete(Uri.parse(url)) }

    companion object {
        @JvmField
        val instance = FileUris()
    }
}
