package defaults

import units.UnitManager

/** The settings a first launch starts with on this device: the unit system of its country. */
class Defaults(val unitSystemId: String) {
    companion object {
        @JvmStatic
        fun getDefault() = Defaults(UnitManager.getDefaultId())

        @JvmStatic
        fun apply(defaults: Defaults) = UnitManager.select(defaults.unitSystemId)
    }
}
