package yo.lib.mp.model

import yo.lib.mp.model.options.MpOptions

object YoModel {
    /** The options tree; the app sets it when it starts. */
    lateinit var mpOptions: MpOptions
    val licenseManager = LicenseManager()
}
