package features

/** Feature switches; test mode turns the test-only ones on. */
object FeatureSwitch {
    @JvmField
    var testMode = false
}
