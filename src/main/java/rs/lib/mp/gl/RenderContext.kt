// Stands in for the GL renderer: the render host types the wallpaper engine holds; nothing is drawn.
package rs.lib.mp.gl

import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.ThreadUtil
import yo.lib.mp.gl.core.SceneHolder

/**
 * The stage and scene holder are made once, with the context.
 */
class RenderContext(val config: RenderConfig) {
    val stage = Stage()
    val sceneHolder = SceneHolder()
}

/** Render settings: whether GL rendering is on, and the UI dpi bucket whose atlas loads. */
class RenderConfig(private val renderingEnabled: Boolean = true, val uiDpiId: String = "xhdpi") {
    fun isRenderingEnabled(): Boolean = renderingEnabled
}

/** The "render thread" is the main Looper here. */
class RenderThread {
    /** Set by the engine while its GL surface exists. */
    var hasSurface = false

    /** Queues [block] on the render thread. */
    fun postRenderTask(block: () -> Unit) = ThreadUtil.current().post(block)

    /** Queues [block] only while the GL surface exists, as a GL view's event queue does. */
    fun runOnRenderThread(block: () -> Unit) {
        // Without a surface the block is dropped, not kept for later.
        if (hasSurface) postRenderTask(block)
    }
}

class GlView {
    /**
     * Counts every redraw call, and nothing resets it.
     */
    var frameRequests = 0
        private set

    /** Requests a frame. */
    fun redraw() {
        frameRequests++
    }
}
