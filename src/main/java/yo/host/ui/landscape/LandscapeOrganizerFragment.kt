package yo.host.ui.landscape

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import bundles.BundleConverter
import organizer.LandscapeItem
import organizer.LandscapeOrganizerViewModel
import params.ArgsMap
import rs.lib.mp.event.EventDispatcher
import yo.app.R

/** The landscape organizer over the main screen: the app's landscapes to choose from, and "More" for a category's full list. */
class LandscapeOrganizerFragment : Fragment(R.layout.landscape_organizer) {
    val onAttached = EventDispatcher<LandscapeOrganizerFragment>()
    val onDetached = EventDispatcher<LandscapeOrganizerFragment>()

    /**
     * A getter: each read asks the provider, which returns the instance stored for this fragment.
     */
    private val viewModel
        get() = ViewModelProvider(this, LandscapeViewModelFactory.get()).get(LandscapeOrganizerViewModel::class.java)

    /** True while a result has not reached its observer yet: the organizer delivers it itself. */
    val isResultReady: Boolean
        get() = viewModel.results.isPending

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Dispatched after super, so listeners see the fragment attached.
        onAttached.dispatch(this)
    }

    override fun onDetach() {
        super.onDetach()
        // Dispatched after super, so listeners see the fragment already detached.
        onDetached.dispatch(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A view model kept over a recreation keeps its state; a new one takes the arguments.
        if (viewModel.landscapes.value == null) {
            // requireArguments throws if the fragment was created without arguments.
            viewModel.restoreParams(ArgsMap(BundleConverter.toMap(requireArguments())))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Read once, so both observers and the click use one instance.
        val viewModel = viewModel
        val list = view.findViewById<RadioGroup>(R.id.landscape_list)
        viewModel.landscapes.observe(viewLifecycleOwner) {
            // Each new list rebuilds every button and checks the current selection.
            showLandscapes(list, it, viewModel.selectedId.value, viewModel::selectLandscape)
        }
        viewModel.selectedId.observe(viewLifecycleOwner) { id ->
            val button = list.findViewWithTag<RadioButton>(id)
            if (button != null) button.isChecked = true else list.clearCheck()
        }
        view.findViewById<View>(R.id.more_button).setOnClickListener { viewModel.openCategory() }
    }
}

/** Lists [items] in [list], [selectedId] checked; a tap chooses one. */
fun showLandscapes(list: RadioGroup, items: List<LandscapeItem>, selectedId: String?, choose: (LandscapeItem) -> Unit) {
    // The old buttons go first, so no item appears twice.
    list.removeAllViews()
    for (item in items) {
        list.addView(RadioButton(list.context).apply {
            text = item.name
            tag = item.id
            isChecked = item.id == selectedId
            // Called even when the tapped item is already checked.
            setOnClickListener { choose(item) }
        })
    }
}
