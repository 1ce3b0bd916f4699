package system

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Tests the FLAG_EXTERNAL_STORAGE bit of the application's flags on each call.
 */
object InstallLocation {
    /** Whether the app is installed on external storage (an SD card). */
    @JvmStatic
    fun isExternal(context: Context): Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE != 0
}
