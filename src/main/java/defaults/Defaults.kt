package defaults

import l7.e_2

/** The settings a first launch starts with on this device: the unit system of its country. */
class Defaults(val unitSystemId: String) {
    companion object {
        @JvmStatic
        fun getDefault() = Defaults(e_2.b())

        @JvmStatic
        fun apply(defaults: Defaults) = e_2.h(defaults.unitSystemId)
    }
}
