package bundles

import android.os.Bundle
import androidx.core.os.bundleOf

/** Reads a Bundle as a map of its keys. */
object BundleConverter {
    /**
     * The deprecated untyped Bundle.get reads each key's value, whatever its type.
     */
    @Suppress("DEPRECATION")
    fun toMap(bundle: Bundle): Map<String, Any?> = bundle.keySet().associateWith { bundle.get(it) }
}

/** Writes a map into a Bundle (Parcelables stay Parcelables). */
object BundleBuilder {
    fun toBundle(map: Map<String, Any?>): Bundle = bundleOf(*map.toList().toTypedArray())
}
