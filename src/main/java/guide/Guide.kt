package guide

import rs.lib.mp.event.EventDispatcher

/** A guide the app shows the user: started once, it ends by [finish] or [cancel], and [onFinishSignal] then sends it. */
abstract class Guide {
    @JvmField
    val onFinishSignal = EventDispatcher<Guide>()
    var isPriority = false
    var isStarted = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set

    fun start() {
        // A second start does nothing, so onStart runs at most once.
        if (isStarted) return
        isStarted = true
        onStart()
    }

    fun finish() {
        if (isFinished) return
        // Set before onFinish and the dispatch, so a finish called from a listener returns at
        // once.
        isFinished = true
        onFinish()
        onFinishSignal.dispatch(this)
    }

    /** Ends the guide as cancelled: its finish listeners see [isCancelled]. */
    fun cancel() {
        // A finished guide cannot be cancelled; its isCancelled stays false.
        if (isFinished || isCancelled) return
        isCancelled = true
        onCancel()
        finish()
    }

    open fun dispose() {
        onFinishSignal.removeAll()
    }

    protected open fun onStart() {}

    protected open fun onFinish() {}

    protected open fun onCancel() {}
}
