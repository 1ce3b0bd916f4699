// Stands in for the GL renderer's wallpaper UI style: the font styles of its text.
package style

import rs.lib.mp.pixi.FontStyle
import rs.lib.mp.pixi.UiManager
import rs.lib.mp.pixi.UiStyle

class WallpaperUiStyle(val uiManager: UiManager) : UiStyle() {
    /**
     * Fixed sizes: 16 for text, 12 for small text, and 40 for the temperature.
     */
    val fontStyle = FontStyle(16f)
    val smallFontStyle = FontStyle(12f)
    val temperatureFontStyle = FontStyle(40f)
}
