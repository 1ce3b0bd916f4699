package appinfo

import core.AppContext

/**
 * Facts about the installed app.
 */
object AppInfo {
    @JvmStatic
    fun getAppId(): String? = AppContext.getInstance().getContext().packageName

    /** The comment-server domain of an app id: its parts reversed, as in "yo.app" -> "app.yo". */
    @JvmStatic
    fun toDomain(appId: String): String = appId.split('.').reversed().joinToString(".")
}
