package flags

/** Feature flags as the remote settings give them, by key. */
object FeatureFlags {
    @JvmStatic
    var values: Map<String, Any?> = emptyMap()
        private set

    /**
     * Replaces the whole map; keys absent from the new one are gone.
     */
    @JvmStatic
    fun apply(values: Map<String, Any?>) {
        this.values = values
    }
}
