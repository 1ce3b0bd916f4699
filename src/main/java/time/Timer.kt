package time

import android.os.Handler
import android.os.Looper
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/** Ticks on the main thread every [delayMs] once started, [repeatCount] times. */
class Timer(private val delayMs: Long, private val repeatCount: Int) {
    @JvmField
    val onTick = EventDispatcher<Event>()
    private val handler = Handler(Looper.getMainLooper())
    private var tickCount = 0
    private val tick = Runnable {
        // The tick is rescheduled before the dispatch, so a listener that calls reset cancels the
        // next tick.
        tickCount++
        if (tickCount < repeatCount) start()
        onTick.dispatch(Event("tick"))
    }

    fun start() {
        // Removing first keeps one tick pending at most, so a second start restarts the delay.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, delayMs)
    }

    /** Stops the timer and starts the count again. */
    fun reset() {
        handler.removeCallbacks(tick)
        tickCount = 0
    }
}
