// Stands in for the GL renderer: the stage and its font and UI managers keep what they are given.
package rs.lib.mp.pixi

import font.AtlasFontManager

class Stage {
    /**
     * Made with the stage, so every getFontManager call returns this one manager.
     */
    private val fontManager = AtlasFontManager()
    private val uiManager = UiManager()

    fun getFontManager(): FontManager = fontManager

    fun getUiManager(): UiManager = uiManager
}

open class FontManager

class FontStyle(val size: Float)

open class UiStyle

class UiManager {
    /**
     * Null until setStyle is called.
     */
    var currentStyle: UiStyle? = null
        private set

    fun setStyle(style: UiStyle) {
        currentStyle = style
    }
}
