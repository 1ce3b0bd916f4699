package app.settings

import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.Options

/** The options kept in a file: the model's nodes and the app's own (general, notification, wallpaper, widgets). */
class OptionsFileStorage(path: String) : Options(path) {
    private val appNodes = listOf(GeneralOptions, NotificationOptions, WallpaperOptions, WidgetOptions)

    override fun readJson(parent: JsonObject) {
        super.readJson(parent)
        for (node in appNodes) readTopNode(parent, node)
    }

    override fun writeJson() {
        super.writeJson()
        for (node in appNodes) writeTopNode(node)
    }

    /** Saves the changes now. */
    fun commit() {
        apply()
    }
}

/** The name the wallpaper uses for the app's options. */
typealias AppOptions = OptionsFileStorage
