package app.power

import common.Callback

/** Asks for the app's one shared model load; [callback] runs once the model is loaded. */
fun interface ModelRequester {
    fun requestModel(callback: Callback)
}
