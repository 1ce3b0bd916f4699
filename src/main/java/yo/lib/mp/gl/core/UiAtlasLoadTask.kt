// Stands in for the GL renderer's UI atlas loader: the atlas is the raw resource "<dpi>_ui_bin".
package yo.lib.mp.gl.core

import core.AppContext
import rs.lib.mp.gl.RenderConfig
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskError

class UiAtlas(val dpiId: String, val data: ByteArray)

class UiAtlasLoadTask(val config: RenderConfig) : Task() {
    /** Null until loaded, and when the load failed. */
    var atlas: UiAtlas? = null
        private set

    /** Reads the atlas; on failure its error id is "notFound" or "outOfMemory". */
    val loadTask: Task = object : Task() {
        override fun doStart() {
            val context = AppContext.getInstance().getContext()
            // getIdentifier returns 0 when no raw resource has that name, which becomes the
            // "notFound" error.
            val id = context.resources.getIdentifier("${config.uiDpiId}_ui_bin", "raw", context.packageName)
            try {
                if (id == 0) error = TaskError("notFound")
                else atlas = UiAtlas(config.uiDpiId, context.resources.openRawResource(id).use { it.readBytes() })
            } catch (e: OutOfMemoryError) {
                error = TaskError("outOfMemory", e)
            }
            // Reached on every path, so the outer task always finishes.
            finish()
        }
    }

    override fun doStart() {
        // The outer task finishes when loadTask does; a failure is read from loadTask.error.
        loadTask.onFinishSignal.add { finish() }
        loadTask.start()
    }

    /** The atlas now belongs to the font manager and GlCore. */
    fun dispose() {
        // Drops only this task's reference; the bytes stay with their new owners.
        atlas = null
    }
}
