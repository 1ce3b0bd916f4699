package yo.lib.mp.model.landscape

/** Version codes that decide which showcase landscapes are new to the user. */
object LoadShowcaseTask {
    @JvmField
    var ourShowcaseIntroductionVersionCode = 0

    /**
     * Java sees both as static fields; this one is -1 until the app sets it.
     */
    @JvmField
    var ourInstallVersionCode = -1
}
