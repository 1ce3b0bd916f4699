package rs.lib.json

import core.AppContext
import java.io.File
import org.json.JSONObject
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskError
import rs.lib.mp.thread.ThreadUtil

/**
 * Reads a JSON file, or an app asset by path, and hands its object to [onJsonLoaded]; it
 * finishes on the main thread's next turn, with [error] set when the read failed.
 */
open class JsonFileLoadTask : Task() {
    private var file: File? = null
    private var assetPath: String? = null

    /** A missing file then counts as success, and an empty object is loaded. */
    var isNoFileOk = false

    fun setFile(file: File) {
        this.file = file
    }

    fun setFilePath(path: String) {
        assetPath = path
    }

    protected open fun onJsonLoaded(json: JSONObject) {}

    override fun doStart() {
        try {
            // An asset path is used over a file when both are set. With neither set, text is null
            // and onJsonLoaded is never called.
            val text = assetPath?.let { AppContext.getInstance().getContext().assets.open(it).bufferedReader().use { r -> r.readText() } }
                ?: file?.let { if (isNoFileOk && !it.exists()) "{}" else it.readText() }
            // Parse errors and exceptions thrown by onJsonLoaded also set error.
            if (text != null) onJsonLoaded(JSONObject(text))
        } catch (e: Exception) {
            error = TaskError("loadError", e)
        }
        // Posted even after a failure, so finish always comes after doStart returns.
        ThreadUtil.current().post { finish() }
    }
}
