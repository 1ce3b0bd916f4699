package helpers

/** Text forms of values. */
object Strings {
    @JvmStatic
    fun fromBoolean(value: Boolean): String = value.toString()
}
