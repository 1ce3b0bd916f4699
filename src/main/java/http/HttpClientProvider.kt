package http

import okhttp3.OkHttpClient

/**
 * The app's shared HTTP client.
 */
object HttpClientProvider {
    /**
     * Made on first use, then shared, so all callers use one connection pool.
     */
    private val shared by lazy { OkHttpClient() }

    @JvmStatic
    fun getClient(): OkHttpClient = shared
}
