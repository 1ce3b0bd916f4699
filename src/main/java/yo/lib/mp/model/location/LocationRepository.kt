package yo.lib.mp.model.location

import java.io.File
import org.json.JSONObject
import rs.lib.json.JsonFileSaveTask
import rs.lib.json.JsonUtil
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.task.BaseTask
import rs.lib.mp.task.TaskEvent

/** Keeps the locations' state (the selected location, the home and each location's info) in a JSON file. */
class LocationRepository(private val path: String) {
    private val writeTransactionTask = WriteTransactionTask()
    /**
     * A missing file starts an empty tree. An existing file is parsed once, here, so later changes
     * to the file on disk are not seen.
     */
    private val json = File(path).takeIf { it.exists() }?.let { JSONObject(it.readText()) } ?: JSONObject()

    fun getWriteTransactionTask() = writeTransactionTask

    fun readSelectedId(): String? = JsonUtil.getString(json, "selectedId")

    fun writeSelectedId(id: String) {
        json.put("selectedId", id)
        // Written at once, unlike putString, whose value waits for the next write.
        write()
    }

    fun readString(key: String): String? = JsonUtil.getString(json, key)

    fun putString(key: String, value: String?) {
        JsonUtil.setString(json, key, value)
    }

    /** The stored infos of the locations, by id. */
    fun infos(): JSONObject = json.optJSONObject("infos") ?: JSONObject().also { json.put("infos", it) }

    /**
     * The save task gets a copy of the tree as it is now, so later puts don't change a write
     * already handed over.
     */
    fun write() = writeTransactionTask.run(JsonFileSaveTask(path, JSONObject(json.toString())))
}

/** Runs the repository's writes; [onStartSignal] tells of each write task as it starts. */
class WriteTransactionTask {
    @JvmField
    val onStartSignal = EventDispatcher<TaskEvent>()

    fun run(task: BaseTask) {
        // The launch event goes out before the task starts, so listeners see each write task
        // before it can finish.
        onStartSignal.dispatch(TaskEvent(TaskEvent.LAUNCH).also { it.setTarget(task) })
        task.start()
    }
}
