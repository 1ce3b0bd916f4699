package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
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
    /**
     * LicenseOptions, GameOptions and EggHuntOptions are objects, so every MpOptions shares the
     * same nodes.
     */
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

object EggHuntOptions : OptionsNode("eggHunt") {
    // The egg hunt's welcome is shown once.
    private val model = EggHuntModel(this)

    fun getEggHuntModel() = model

    override fun doReadJson(json: JsonObject?) {
        // A missing key reads as false, the same as a fresh model.
        model.setWelcomeSeen(JsonUtil.getBoolean(json, "welcomeSeen", false))
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.putBooleanWithDefault(parent, "welcomeSeen", model.isWelcomeSeen(), false)
    }
}

/** The egg hunt's state, kept in [node]. */
class EggHuntModel(private val node: OptionsNode) {
    private var welcomeSeen = false

    fun isWelcomeSeen() = welcomeSeen

    fun setWelcomeSeen(value: Boolean) {
        // Setting the value it already has does nothing. Reading the stored state back therefore
        // doesn't mark the node changed.
        if (welcomeSeen == value) return
        welcomeSeen = value
        node.invalidate()
    }
}
