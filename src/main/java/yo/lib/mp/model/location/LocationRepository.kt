package yo.lib.mp.model.location

import java.io.File
import org.json.JSONObject
import rs.lib.json.JsonUtil
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.task.BaseTask
import rs.lib.mp.task.TaskEvent

/** Keeps the locations' state (the selected location) in a JSON file. */
class LocationRepository(private val path: String) {
    private val writeTransactionTask = WriteTransactionTask()

    fun getWriteTransactionTask() = writeTransactionTask

    fun readSelectedId(): String? = File(path).takeIf { it.exists() }?.let { JsonUtil.getString(JSONObject(it.readText()), "selectedId") }

    fun writeSelectedId(id: String) = writeTransactionTask.run(rs.lib.json.b_2(path, JSONObject().put("selectedId", id)))
}

/** Runs the repository's writes; [onStartSignal] tells of each write task as it starts. */
class WriteTransactionTask {
    @JvmField
    val onStartSignal = EventDispatcher<TaskEvent>()

    fun run(task: BaseTask) {
        onStartSignal.dispatch(TaskEvent(TaskEvent.LAUNCH).also { it.setTarget(task) })
        task.start()
    }
}
