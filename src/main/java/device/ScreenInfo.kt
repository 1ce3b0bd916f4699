package device

import android.content.res.Configuration
import android.content.res.Resources

/** The kind of device and its screen, from the display's configuration and metrics. */
object ScreenInfo {
    /**
     * The system's configuration, read fresh each time; an activity's overrides are not seen.
     */
    private val configuration get() = Resources.getSystem().configuration

    /** A phone: the screen's smallest width is under 600dp. */
    fun isPhone(): Boolean = DeviceInfo.isSmallScreen()

    /** The screen's long side in pixels. */
    fun getLongSidePx(): Float = Resources.getSystem().displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }.toFloat()

    /** A tablet: the screen's smallest width is 600dp or more. */
    fun isTablet(): Boolean = !isPhone()

    /** A television. */
    fun isTv(): Boolean = configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
}
