package device

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.PowerManager
import androidx.core.content.pm.PackageInfoCompat
import core.AppContext
import rs.lib.mp.pixi.UiDpi

/** What the app needs to know about the device. */
object DeviceInfo {
    /** The UiDpi bucket for the screen's density. */
    @JvmStatic
    val uiDpiIndex: Int
        get() = UiDpi.indexOf(Resources.getSystem().displayMetrics.density)

    /** True when the log is kept quiet about expected failures. */
    @JvmStatic
    var isLoggingMuted = false

    /**
     * isInteractive is the awake state; it does not tell whether the keyguard is up.
     */
    @JvmStatic
    fun isScreenOn(context: Context): Boolean = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive

    /** The installed version code, or -1 when unknown. */
    @JvmStatic
    fun getVersionCode(context: Context): Int = try {
        // The long version code is cut to Int, so a value over Int.MAX_VALUE would wrap.
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
    } catch (e: PackageManager.NameNotFoundException) {
        -1
    }

    /** True on low-memory devices, where the system restricts what apps may do. */
    @JvmStatic
    val isRestrictedDevice: Boolean
        get() = (AppContext.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice

    /** True on phone-sized screens (smallest width under 600 dp). */
    @JvmStatic
    fun isSmallScreen(): Boolean = Resources.getSystem().configuration.smallestScreenWidthDp < 600
}
