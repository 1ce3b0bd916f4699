/*
 * Loads the options JSON file and hands its contents to Options.loading, then marks loading as
 * done and applies it whether or not reading succeeded. The file is either a fixed test file or
 * the configured path. When the configured file is absent, a copy with the ".oldFile" suffix is
 * used if it exists. The companion exposes adapters that forward storage and option queries to
 * OptionsPreferences, PromoState and Options.read, building a new object on each access.
 */
package app.settings

import android.net.Uri
import java.io.File
import org.json.JSONObject
import core.Logger
import rs.lib.json.JsonFileLoadTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.task.TaskEvent
import storage.PreferenceStorage
import yo.lib.mp.model.YoOptions
import yo.lib.mp.model.options.Options

class OptionsFileLoader: JsonFileLoadTask() {
    init {
        if (Options.LOAD_TEST_FILE) {
            setFilePath("test_options.js")
        } else {
            val path = Options.loading.path
            var file = File(path)
            // When neither the file nor its ".oldFile" copy exists, the original path is still
            // set.
            if (!file.exists()) {
                val oldFile = File("${path}.oldFile")
                if (oldFile.exists()) {
                    file = oldFile
                }
            }
            setFile(file)
            // This is set only in this branch. The test-file branch keeps whatever the base class
            // sets.
            isNoFileOk = true
        }
    }


    override fun onJsonLoaded(json: JSONObject) {
        Options.loading.setJson(json)
    }

    /**
     * Loading is marked as loaded and applied before success is checked, so a failed or missing
     * read still applies whatever Options.loading holds. The error is only logged.
     */
    override fun doFinish(task: TaskEvent) {
        val loading = Options.loading
        loading.isLoaded = true
        loading.apply()
        if (!isSuccess) {
            Logger.error("Options read, error", """
     error...
     $error
     """.trimIndent())
        }
    }

    override fun doStart() {
        super.doStart()
    }

    companion object {
        /**
         * This is a getter, not a stored value: every access builds a new anonymous
         * PreferenceStorage whose methods forward each key unchanged to OptionsPreferences.
         */
        @JvmStatic
        val storage: PreferenceStorage
        get() = object : PreferenceStorage() {
                override fun getString(key: String): String? {
                    return OptionsPreferences.getString(key)
                }
    
                override fun getUri(key: String): Uri? {
                    return OptionsPreferences.getUri(key)
                }
    
                override fun putString(key: String, value: String?) {
                    OptionsPreferences.putString(key, value)
                }
    
                override fun remove(key: String) {
                    OptionsPreferences.remove(key)
                }
        }

        @JvmStatic
        fun getOptions() : YoOptions {
            return object : YoOptions() {
                override fun getWasLandscapeButtonTapped(): Boolean {
                    return OptionsPreferences.wasLandscapeButtonTapped()
                }

                override fun getLandscapeButtonTapTimestamp(): Long {
                    return OptionsPreferences.getLandscapeButtonTapTimestamp()
                }

                /**
                 * Only true is acted on. Passing false leaves an already recorded landscape in
                 * place.
                 */
                override fun setPhotoLandscapeMade(made: Boolean) {
                    if (made) OptionsPreferences.markPhotoLandscapeMade()
                }

                override fun isPhotoLandscapeMade(): Boolean {
                    return OptionsPreferences.isPhotoLandscapeMade()
                }

                override fun getWasAnyLandscapeSelected(): Boolean {
                    return OptionsPreferences.wasAnyLandscapeSelected()
                }

                /**
                 * Change events come from Options.read, so listeners added through any returned
                 * instance share one dispatcher.
                 */
                override fun getOnChange(): EventDispatcher<Event> {
                    return Options.read.onChange
                }

                override fun isTutorialComplete(): Boolean {
                    return OptionsPreferences.isTutorialComplete()
                }

                override fun setTutorialComplete(value: Boolean) {
                    OptionsPreferences.setTutorialComplete(value)
                }

                // Touches the read options but reports this object as the read view
                override fun getRead(): YoOptions {
                    Options.read
                    return this
                }

                override fun isTutorialSwipeDownComplete(): Boolean {
                    return OptionsPreferences.isTutorialSwipeDownComplete()
                }

                override fun setTutorialSwipeDownComplete(value: Boolean) {
                    OptionsPreferences.setTutorialSwipeDownComplete(value)
                }

                override fun markHudSwipedUp() {
                    OptionsPreferences.markHudSwipedUp()
                }

                override fun markHudSwipedDown() {
                    OptionsPreferences.markHudSwipedDown()
                }

                /**
                 * Feature visibility comes from PromoState, not from OptionsPreferences.
                 */
                override fun featureSeen(feature: String?): Boolean {
                    return PromoState.isFeatureSeen(feature)
                }
            }
        }
    }

}
