package yo.host.ui.landscape

import androidx.lifecycle.ViewModelProvider

/** The factory of the organizer's view model, one for the controller and the organizer, so both get the same instance. */
object LandscapeViewModelFactory {
    /**
     * NewInstanceFactory needs the view model to have a public no-argument constructor.
     */
    private val factory = ViewModelProvider.NewInstanceFactory()

    fun get(): ViewModelProvider.Factory = factory
}
