package common

/** The app's one shared model load. */
interface ModelLoader {
    fun isLoaded(): Boolean

    fun load(callback: Callback)
}
