package params

/** A screen's arguments by name. */
class ArgsMap(val map: Map<String, Any?>) {
    /**
     * A missing key and a key mapped to null both give null.
     */
    fun get(key: String): Any? = map[key]
}
