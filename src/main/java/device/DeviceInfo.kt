package device

import android.content.res.Resources
import rs.lib.mp.pixi.UiDpi

/** Facts about this device. */
object DeviceInfo {
    /** The UiDpi bucket for the screen's density. */
    @JvmStatic
    val uiDpiIndex: Int
        get() = UiDpi.indexOf(Resources.getSystem().displayMetrics.density)
}
