package storage

import android.net.Uri

/** Key-value storage of the app's preferences. */
abstract class PreferenceStorage {
    /**
     * The return type is nullable, so callers must handle a key with no value.
     */
    abstract fun getString(key: String): String?

    abstract fun getUri(key: String): Uri?

    /** A null value removes the key. */
    abstract fun putString(key: String, value: String?)

    abstract fun remove(key: String)
}
