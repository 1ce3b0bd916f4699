package units

import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/** A unit for each aspect (temperature, wind speed, ...), named by its [id]. */
class UnitSystem(val id: String, units: Map<String, String>) {
    /**
     * A copy, so a system's edits never reach the shared METRIC or US maps; "custom" starts from
     * metric.
     */
    val units = units.toMutableMap()

    /** Reads the units a custom system stores. */
    fun readJson(json: JsonObject) {
        // Only string primitives are taken. JSON null, objects and arrays leave that aspect's unit
        // as it was.
        for ((aspect, unit) in json) (unit as? JsonPrimitive)?.contentOrNull?.let { units[aspect] = it }
    }

    /** Takes the metric unit for each aspect the stored units leave out. */
    fun fillMissingWithMetric() {
        // Stored units win. For example, stored {temperature: f} keeps f and gains the four other
        // metric units.
        for ((aspect, unit) in METRIC) units.putIfAbsent(aspect, unit)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // Writes every unit held, including those filled in from metric.
        for ((aspect, unit) in units) map[aspect] = JsonPrimitive(unit)
    }
}

private val METRIC = mapOf("temperature" to "c", "windSpeed" to "mps", "pressure" to "mbar", "rain" to "mm", "distance" to "km")
private val US = mapOf("temperature" to "f", "windSpeed" to "mph", "pressure" to "in", "rain" to "in", "distance" to "mile")

/** The unit systems and the selected one; [onChange] tells of a new selection. */
object UnitManager {
    // Each system is made once; select compares by identity, so these instances must stay the ones
    // in the map.
    private val systems = listOf(UnitSystem("us", US), UnitSystem("metric", METRIC), UnitSystem("custom", METRIC))
        .associateBy { it.id }

    @JvmField
    val onChange = EventDispatcher<Event>()
    // getValue throws if the default id were missing from the systems.
    var selected = systems.getValue(getDefaultId())
        private set

    /** The default id: "us" in the countries that use US units, else "metric". */
    fun getDefaultId(): String = if (Locale.getDefault().country in setOf("US", "LR", "MM")) "us" else "metric"

    fun findUnitSystem(id: String): UnitSystem? = systems[id]

    fun select(id: String) {
        // An unknown id throws IllegalStateException and leaves the selection as it was.
        val system = checkNotNull(findUnitSystem(id)) { "Unknown unit system $id" }
        // Selecting the current system again dispatches nothing.
        if (system === selected) return
        selected = system
        onChange.dispatch(Event("change"))
    }
}
