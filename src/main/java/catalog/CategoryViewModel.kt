package catalog

import androidx.lifecycle.ViewModel
import organizer.CategoryItem
import organizer.LandscapeItem
import rs.lib.mp.event.EventDispatcher

/** What happens on a category's screen, sent to whoever listens (the organizer). */
class CategoryViewModel : ViewModel() {
    val categories = EventDispatcher<List<LandscapeItem>>()
    val selectedCategory = EventDispatcher<CategoryItem?>()

    /** The landscape the user chose there. */
    val itemChanged = EventDispatcher<LandscapeItem?>()
    /**
     * Typed Any?, so a dispatch on reset may carry any value, null included.
     */
    val reset = EventDispatcher<Any?>()
    val landscapeId = EventDispatcher<String?>()
    val categoryItem = EventDispatcher<CategoryItem?>()
}
