package rs.lib.json

import core.Logger
import java.io.File
import java.io.IOException
import org.json.JSONObject
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadUtil

/** Writes [json] to the file at [path]; it finishes on the main thread's next turn. */
open class JsonFileSaveTask(val path: String, val json: JSONObject) : Task() {
    override fun doStart() {
        try {
            File(path).writeText(json.toString())
        } catch (e: IOException) {
            // Only IOException is caught, and it sets no error.
            Logger.warning("Can't write $path: $e")
        }
        ThreadUtil.current().post { finish() }
    }
}
