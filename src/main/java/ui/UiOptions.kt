package ui

/** UI options; production mode hides the developer-only UI. */
object UiOptions {
    /**
     * Java reads and writes this as a static field, not through accessors; it starts false.
     */
    @JvmField
    var productionMode = false
}
