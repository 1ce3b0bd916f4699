package resources

import android.content.Context

/** Loads the app's bundled resources. */
class ResourceLoader(val context: Context)
