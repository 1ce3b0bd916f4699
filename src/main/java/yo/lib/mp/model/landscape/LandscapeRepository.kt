package yo.lib.mp.model.landscape

/** Where the model's landscapes come from; the app sets how its native ones are loaded. */
class LandscapeRepository {
    /**
     * Empty until the app sets it; YoModel.start calls it.
     */
    @JvmField
    var loadNativeLandscapeInfos: () -> Unit = {}
}
