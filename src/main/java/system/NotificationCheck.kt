package system

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * Asked again on each call, since the user can change it at any time.
 */
object NotificationCheck {
    /** Whether the user lets the app post notifications. */
    @JvmStatic
    fun isEnabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
}
