package integration

import android.content.Context

/** The app's ties to other apps on the device. */
class AppIntegration(val context: Context)
