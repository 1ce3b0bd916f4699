package text

/** Text helpers. */
object TextUtil {
    /** Null-safe equality. */
    @JvmStatic
    fun equal(a: String?, b: String?): Boolean = a == b
}
