package window

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import yo.lib.mp.model.options.UiOptions

/** The heads-up display over the landscape, with its inspector (the weather details); the options keep whether each shows. */
class Hud {
    @JvmField
    val onShowSignal = EventDispatcher<Event>()

    /** Shows the HUD and its inspector, then tells [onShowSignal]. */
    fun show() {
        // Both flags are set before the signal, so listeners already see the HUD visible.
        UiOptions.hud.isVisible = true
        UiOptions.Hud.inspector.isVisible = true
        onShowSignal.dispatch(Event("show"))
    }
}
