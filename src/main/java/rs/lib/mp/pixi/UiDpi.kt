package rs.lib.mp.pixi

/** The density buckets the UI is drawn for, by index. */
object UiDpi {
    /**
     * Ascending order, which indexOf relies on. For example, density 2.5 gives index 2 (xhdpi),
     * and 0.75 gives 0.
     */
    private val scales = floatArrayOf(1f, 1.5f, 2f, 3f, 4f)

    /** The buckets' names, by index. */
    @JvmField
    val ids = arrayOf("mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi")

    /**
     * An index outside 0..4 throws.
     */
    @JvmStatic
    fun scale(index: Int): Float = scales[index]

    /** The index of the largest bucket not above [density]. */
    @JvmStatic
    fun indexOf(density: Float): Int = maxOf(0, scales.indexOfLast { it <= density })
}
