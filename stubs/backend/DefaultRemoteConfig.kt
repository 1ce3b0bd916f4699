package backend

import core.RemoteConfigSource

/**
 * Stand-in for the remote-config service (not served on these machines): it answers the defaults
 * the app ships with, as the service does before its first fetch.
 */
class DefaultRemoteConfig : RemoteConfigSource {
    override fun getValues(): Map<String, Any?> = DEFAULTS

    private companion object {
        val DEFAULTS = mapOf(
            "transient_weather_radius_meters" to 5000,
            "first_home_weather_provider_is_default" to true,
            "wallpaper_full_screen_default" to false,
            "support_gdpr" to false,
            "discount_percent" to 0,
        )
    }
}
