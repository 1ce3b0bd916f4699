/*
 * Shows every landscape as a radio list, checks the one whose id came in the arguments, and sends
 * each pick on the view model's itemChanged.
 */
package categories

import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import catalog.CategoryViewModel
import organizer.LandscapeItem
import picker.OrganizerArguments
import yo.app.R
import yo.host.ui.landscape.showLandscapes

/** A category's full list of landscapes inside the organizer; a choice there goes to the organizer. */
class CategoriesFragment : Fragment(R.layout.landscape_category) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewModel = ViewModelProvider(this).get(CategoryViewModel::class.java)
        // requireArguments throws when the fragment has no arguments; a missing key only gives a
        // null selection.
        val selectedId = requireArguments().getString(OrganizerArguments.SELECTED_LANDSCAPE_ID)
        showLandscapes(view as RadioGroup, LandscapeItem.all(), selectedId) { viewModel.itemChanged.dispatch(it) }
    }
}
