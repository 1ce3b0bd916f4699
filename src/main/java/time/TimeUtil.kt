package time

/**
 * Time helpers on GMT milliseconds.
 */
object TimeUtil {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()
}
