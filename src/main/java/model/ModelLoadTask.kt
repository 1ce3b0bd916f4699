package model

import app.host.AppHost
import java.io.File
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationRepository
import yo.lib.mp.model.options.Options

/** Loads the model: the options file (MpOptions.loadTask), then the host model, which it gives to AppHost. */
class ModelLoadTask : Task() {
    override fun doStart() {
        // Throws IllegalStateException when the options have no load task.
        val optionsLoad = checkNotNull(YoModel.mpOptions.loadTask)
        // The listener is added before start, so a load that finishes at once is still seen.
        optionsLoad.onFinishSignal.once { onOptionsLoaded() }
        optionsLoad.start()
    }

    private fun onOptionsLoaded() {
        Options.loading.enableModifications()
        val host = AppHost.getInstance()
        host.setModel(HostModel(LocationManager(LocationRepository(File(host.context.filesDir, "locations.json").path))))
        finish()
    }
}
