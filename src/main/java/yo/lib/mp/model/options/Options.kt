/*
 * Holds the option tree as an org.json object and persists it to the file at path through
 * background save tasks. A singleton set by instantiate is reached through the companion
 * accessors, which mostly insist the options are loaded. Loading goes through setJson, which
 * parses data and hands each top-level node its sub-object. A change calls invalidate, and apply
 * then runs onValidate, which writes the nodes back into data, fires onBeforeSave, saves and fires
 * onChange. Saves never overlap: a request made during a running save is remembered and run once
 * that save ends.
 */
package yo.lib.mp.model.options

import java.util.HashMap

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import core.Logger

import org.json.JSONObject

import rs.lib.json.JsonFileSaveTask

import rs.lib.mp.thread.ThreadUtil
import rs.lib.mp.thread.ValidateAction

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskEvent

open class Options(val path: String) : MpOptions() {
    var isLoaded = false
    @JvmField
    var onSaveTaskLaunch = EventDispatcher<TaskEvent>()
    private var isMainThreadProtectionEnabled = false

    /**
     * Starts false, so invalidate throws until enableModifications is called.
     */
    private var isModificationsEnabled = false
    // Set when a save is requested while another save is still running
    private var isSavePending = false
    /**
     * Non-null while a save runs; save checks it so that a second task is not started.
     */
    private var runningSaveTask: JsonFileSaveTask? = null
    var testAssetsPath: String? = null
    var onBeforeSave: EventDispatcher<Event> = EventDispatcher()
    @JvmField
    var onChange = EventDispatcher<Event>()

    private var data = JSONObject()
    /**
     * Throws unless it is on the main thread and the singleton is loaded. Nodes are written into
     * data first, so onBeforeSave listeners and the save task see current values. onChange fires
     * once the save has been started, not once it has finished.
     */
    private val onValidate: Runnable = object : Runnable {
        override fun run() {
            if (!ThreadUtil.isMainThread()) {
                throw RuntimeException("Not main thread")
            }
            if (!ourInstance.isLoaded) {
                throw IllegalStateException("Options are not loaded yet")
            }
            writeJson()
            onBeforeSave.dispatch(null)

            save()
            onChange.dispatch(null)
        }
    }
    private val validateAction = ValidateAction(onValidate, "Options.validate")
    /**
     * Detaches from the finished task and clears runningSaveTask. If saves were requested
     * meanwhile, they collapse into one new SaveTask, which reuses this listener so the chain
     * continues.
     */
    private val onSaveTaskFinish: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            runningSaveTask?.onFinishSignal?.removeListener(this)
            runningSaveTask = null
            if (!isSavePending) {
                return
            }
            isSavePending = false
            val task = SaveTask()
            task.onFinishSignal.add(this)
            task.start()
            runningSaveTask = task
            Logger.log("Options, save finish")
        }
    }

    companion object {
        @JvmField
        var LOAD_TEST_FILE = false

        /**
         * Set by instantiate; reading it before that throws, as for any lateinit property.
         */
        lateinit var ourInstance: Options

        /**
         * Returns the instance without checking isLoaded, for use while loading is still in
         * progress.
         */
        @JvmStatic
        val loading: Options
            get() {
                return ourInstance
            }

        @JvmStatic
        val read: Options
            get() {
                if (!ourInstance.isLoaded) {
                    throw IllegalStateException("Options are not loaded yet")
                }
                return ourInstance
            }

        /**
         * Runs ThreadUtil's current-thread check before the same isLoaded check as read.
         */
        @JvmStatic
        val write: Options
            get() {
                ThreadUtil.current().checkThread()
                return read
            }

        @JvmStatic
        fun geti(isWrite: Boolean): Options {
            return if (isWrite) write else read
        }

        @JvmStatic
        fun instantiate(options: Options): Options {
            ourInstance = options
            return ourInstance
        }
    }

    init {
        root.addChild(weather)
        root.addChild(unitSystem)
        root.addChild(license)
        root.addChild(ui)
        root.addChild(sound)
        root.addChild(debug)
        root.addChild(game)
        root.addChild(eggHunt)
    }

    /**
     * If a task is already running, this only sets isSavePending. For example, three saves
     * requested during one running task lead to just one more save afterwards.
     */
    private fun save() {
        Logger.log("Options.save()")
        ThreadUtil.current().checkThread()
        if (runningSaveTask != null) {
            Logger.log("Options.save(), Attempt to save while saving")
            isSavePending = true
            return

        }
        val task = SaveTask()
        task.onFinishSignal.add(onSaveTaskFinish)
        task.start()
        runningSaveTask = task
    }


    /**
     * Returns this after handing the pending validation to validateAction, whose runnable is
     * onValidate.
     */
    fun apply(): Options = apply {
        validateAction.apply()
    }

    fun disableModifications() {
        isModificationsEnabled = false
    }

    fun enableMainThreadProtection() {
        isMainThreadProtectionEnabled = true
    }

    fun enableModifications() {
        isModificationsEnabled = true
    }

    fun getJson(): JSONObject {
        return data
    }

    /**
     * Throws IllegalStateException until enableModifications is called; the thread check comes
     * only after that.
     */
    override fun invalidate() {
        if (!isModificationsEnabled) {
            throw IllegalStateException("Options modification is not allowed yet")
        }
        ThreadUtil.current().checkThread()
        validateAction.invalidate()
    }

    protected open fun readJson(parent: JsonObject) {
        readTopNode(parent, weather)
        readTopNode(parent, unitSystem)
        readTopNode(parent, license)
        readTopNode(parent, ui)
        readTopNode(parent, sound)
        readTopNode(parent, debug)
        readTopNode(parent, game)
        readTopNode(parent, eggHunt)
    }

    protected fun readTopNode(parent: JsonObject, node: OptionsNode) {
        node.readJson(rs.lib.mp.json.JsonUtil.getJsonObject(parent, node.name))
    }

    /**
     * Replaces data by reference, then round-trips it through a string into a kotlinx JsonObject
     * for the nodes. If the parse does not give an object, data is still kept but no node is read.
     */
    fun setJson(json: JSONObject) {
        if (isMainThreadProtectionEnabled) {
            ThreadUtil.current().checkThread()
        }
        data = json
        (rs.lib.mp.json.JsonUtil.parse(data.toString()) as? JsonObject)?.let {
            readJson(it)
        }
    }

    override fun toString(): String {
        return data.toString(2)
    }

    protected open fun writeJson() {
        writeTopNode(weather)
        writeTopNode(unitSystem)
        writeTopNode(license)
        writeTopNode(ui)
        writeTopNode(sound)
        writeTopNode(debug)
        writeTopNode(game)
        writeTopNode(eggHunt)
    }

    /**
     * Converts the node's kotlinx map to org.json by stringifying and reparsing it. It then
     * replaces the node's key in data, so values missing from the map are dropped.
     */
    protected fun writeTopNode(node: OptionsNode) {
        val map: MutableMap<String, JsonElement> = HashMap()
        node.writeJson(map)
        val jsObject = JsonObject(map)
        val json = JSONObject(rs.lib.mp.json.JsonUtil.stringify(jsObject))
        getJson().remove(node.name)
        getJson().put(node.name, json)
    }

    /**
     * Built with the data object current at construction. A follow-up save created in
     * onSaveTaskFinish picks up data as it is at that moment.
     */
    private inner class SaveTask : JsonFileSaveTask(path, data) {
        /**
         * Lets onSaveTaskLaunch listeners see this task as the event target before the write
         * begins.
         */
        override fun doStart() {
            val launch = TaskEvent(TaskEvent.LAUNCH)
            launch.setTarget(this)
            onSaveTaskLaunch.dispatch(launch)
            super.doStart()
        }

    }
}
