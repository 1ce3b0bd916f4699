/*
 * Keeps the platform pieces the app runs with in mutable static fields. Each is null
 * (scopedStorage is false) until start-up code assigns it, so readers must handle the unset case.
 */
package platform

import dialogs.DialogFactory
import integration.AppIntegration
import resources.ResourceLoader
import storage.PreferenceStorage
import update.UpdateController

/** The platform parts the app runs with, set at start. */
object PlatformConfig {
    @JvmField
    var activityControllerFactory: ActivityControllerFactory? = null

    @JvmField
    var uriProvider: UriProvider? = null

    @JvmField
    var fileProviderAuthority: String? = null

    @JvmField
    var scopedStorage = false

    @JvmField
    var appIntegration: AppIntegration? = null

    @JvmField
    var resourceLoader: ResourceLoader? = null

    @JvmField
    var platformService: PlatformService? = null

    @JvmField
    var optionsStorage: PreferenceStorage? = null

    @JvmField
    var dialogFactory: DialogFactory? = null

    @JvmField
    var updateController: UpdateController? = null
}
