package yo.lib.mp.model.options

import rs.lib.mp.task.BaseTask

/**
 * The options tree: the top nodes that Options reads from and writes to its JSON, each under
 * its node name. The app's Options subclass adds its own nodes by overriding readJson/writeJson.
 */
abstract class MpOptions {
    /** The task that loads the options file. */
    @JvmField
    var loadTask: BaseTask? = null
    val root = OptionsNode("root")
    val weather = UserWeatherOptions
    val unitSystem = UnitSystemOptions
    val license = LicenseOptions
    val ui = UiOptions
    val sound = SoundOptions
    val debug = DebugOptions
    val game = GameOptions
    val eggHunt = EggHuntOptions

    /** A node's value changed: save soon. */
    abstract fun invalidate()
}

object LicenseOptions : OptionsNode("license")

object GameOptions : OptionsNode("game")

object EggHuntOptions : OptionsNode("eggHunt")
