// Stands in for the GL renderer's core: the global UI atlas and the shared textures.
package yo.lib.mp.gl.core

import rs.lib.mp.task.Task

class GlCore {
    val coreTexturesRepo = CoreTexturesRepo()
    var uiAtlas: UiAtlas? = null
        private set

    fun setUiAtlas(atlas: UiAtlas) {
        // Replaces any earlier atlas.
        uiAtlas = atlas
    }

    companion object {
        /**
         * Made once when the class loads and shared by every caller.
         */
        private val instance = GlCore()

        @JvmStatic
        fun instance(): GlCore = instance
    }
}

class CoreTexturesRepo {
    /** The shared textures load: there are none to load, so it finishes when started. */
    fun createLoadTask(): Task = object : Task() {
        // Finishes inside doStart, so the task is already done when start returns.
        override fun doStart() = finish()
    }
}
