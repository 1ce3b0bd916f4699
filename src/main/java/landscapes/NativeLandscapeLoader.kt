/*
 * Parses the bundled JSON array entry by entry and registers each as a LandscapeInfo in the shared
 * collection.
 */
package landscapes

import core.AppContext
import org.json.JSONArray
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

/** Loads the landscapes shipped with the app (res/raw/native_landscapes.json) into the landscape collection. */
class NativeLandscapeLoader {
    companion object {
        fun load() {
            // AppContext.getInstance throws unless AppContext.init has run first.
            val resources = AppContext.getInstance().getContext().resources
            val text = resources.openRawResource(R.raw.native_landscapes).bufferedReader().use { it.readText() }
            val list = JSONArray(text)
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                // getString throws when an entry lacks id; a missing name becomes an empty string
                // through optString.
                LandscapeInfoCollection.put(LandscapeInfo(item.getString("id"), LandscapeManifest(item.optString("name"))))
            }
        }
    }
}
