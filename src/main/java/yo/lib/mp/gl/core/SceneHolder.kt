// Stands in for the GL renderer's landscape scene: its text styles and location label.
package yo.lib.mp.gl.core

import rs.lib.mp.pixi.FontStyle

class SceneHolder {
    val textStyles = TextStyles()
}

class TextStyles {
    /**
     * Each style is null until the engine sets it; readers must handle null.
     */
    var font: FontStyle? = null
        private set
    var smallFont: FontStyle? = null
        private set
    var temperatureFont: FontStyle? = null
        private set

    /** Set by the engine when its scene shows a location name. */
    var locationLabel: LocationLabel? = null

    fun setFontStyle(style: FontStyle) {
        font = style
    }

    fun setSmallFontStyle(style: FontStyle) {
        smallFont = style
    }

    fun setTemperatureFontStyle(style: FontStyle) {
        temperatureFont = style
    }
}

class LocationLabel {
    /**
     * Null until the engine's label shows a location.
     */
    var shownLocationId: String? = null
        private set

    fun setLocationId(id: String) {
        shownLocationId = id
    }
}
