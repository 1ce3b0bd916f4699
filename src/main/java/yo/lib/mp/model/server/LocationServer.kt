package yo.lib.mp.model.server

/** The location server; [paramsProvider] gives the client id its requests carry. */
object LocationServer {
    /**
     * Null until a provider is assigned. Callers must cope with none.
     */
    @JvmField
    var paramsProvider: (() -> String)? = null
}
