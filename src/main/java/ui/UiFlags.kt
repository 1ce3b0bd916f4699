package ui

/** UI flags; production mode hides the developer-only UI. */
object UiFlags {
    /**
     * Java reads and writes this as a static field, not through accessors; it starts false.
     */
    @JvmField
    var productionMode = false
}
