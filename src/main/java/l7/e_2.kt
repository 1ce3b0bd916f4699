package l7

import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/** A unit for each aspect (temperature, wind speed, ...), named by its id [b]. */
class UnitSystem(private val id: String, units: Map<String, String>) {
    val units = units.toMutableMap()

    fun b(): String = id

    /** Reads the units a custom system stores. */
    fun g(json: JsonObject) {
        for ((aspect, unit) in json) (unit as? JsonPrimitive)?.contentOrNull?.let { units[aspect] = it }
    }

    /** Takes the metric unit for each aspect the stored units leave out. */
    fun a() {
        for ((aspect, unit) in METRIC) units.putIfAbsent(aspect, unit)
    }

    fun k(map: MutableMap<String, JsonElement>) {
        for ((aspect, unit) in units) map[aspect] = JsonPrimitive(unit)
    }
}

private val METRIC = mapOf("temperature" to "c", "windSpeed" to "mps", "pressure" to "mbar", "rain" to "mm", "distance" to "km")
private val US = mapOf("temperature" to "f", "windSpeed" to "mph", "pressure" to "in", "rain" to "in", "distance" to "mile")

/** The unit systems and the selected one; [b] tells of a new selection. */
object e_2 {
    private val systems = listOf(UnitSystem("us", US), UnitSystem("metric", METRIC), UnitSystem("custom", METRIC))
        .associateBy { it.b() }

    @JvmField
    val b = EventDispatcher<Event>()
    private var selected = systems.getValue(b())

    /** The default id: "us" in the countries that use US units, else "metric". */
    fun b(): String = if (Locale.getDefault().country in setOf("US", "LR", "MM")) "us" else "metric"

    fun g(id: String): UnitSystem? = systems[id]

    fun h(id: String) {
        val system = checkNotNull(g(id)) { "Unknown unit system $id" }
        if (system === selected) return
        selected = system
        b.dispatch(Event("change"))
    }

    fun f(): UnitSystem = selected
}
