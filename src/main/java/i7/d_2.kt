package i7

import android.content.res.Configuration
import android.content.res.Resources
import device.DeviceInfo

/** The kind of device and its screen, from the display's configuration and metrics. */
class d_2 {
    companion object a_5 {
        private val configuration get() = Resources.getSystem().configuration

        /** A phone: the screen's smallest width is under 600dp. */
        fun p(): Boolean = DeviceInfo.isSmallScreen()

        /** The screen's long side in pixels. */
        fun f(): Float = Resources.getSystem().displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }.toFloat()

        /** A tablet: the screen's smallest width is 600dp or more. */
        fun q(): Boolean = !p()

        /** A television. */
        fun r(): Boolean = configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
