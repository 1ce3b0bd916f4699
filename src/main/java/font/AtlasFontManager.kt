// Stands in for the GL renderer's font manager, which draws glyphs from the UI atlas.
package font

import rs.lib.mp.pixi.FontManager
import yo.lib.mp.gl.core.UiAtlas

class AtlasFontManager : FontManager() {
    /**
     * Null until setAtlas; only setAtlas changes it.
     */
    var glyphAtlas: UiAtlas? = null
        private set

    fun setAtlas(atlas: UiAtlas) {
        glyphAtlas = atlas
    }
}
