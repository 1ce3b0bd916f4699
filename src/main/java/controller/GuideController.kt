package controller

import guide.Guide

/** Runs the guides of a window, one at a time. */
open class GuideController(private val win: GuideWindow) {
    private var currentGuide: Guide? = null

    fun getWin(): GuideWindow = win

    fun getCurrentGuide(): Guide? = currentGuide

    fun setCurrentGuide(guide: Guide?) {
        currentGuide = guide
    }

    /**
     * Starts [guide] as the current one. While another guide runs, a priority guide cancels it and
     * any other guide is not started. The current guide is cleared once it finishes, after its own
     * finish listeners, unless one of them started the next.
     */
    fun startGuide(guide: Guide) {
        val current = currentGuide
        if (current != null && !current.isFinished) {
            // A guide that is not priority is dropped, not queued, while another runs.
            if (!guide.isPriority) return
            current.cancel()
        }
        currentGuide = guide
        // Checked by identity, so when an earlier finish listener has started another guide, that
        // guide stays current.
        guide.onFinishSignal.add { if (currentGuide === guide) currentGuide = null }
        guide.start()
    }

    /** Runs the tutorial now. */
    open fun startTutorial() {}
}
