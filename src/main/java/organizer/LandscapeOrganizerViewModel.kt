package organizer

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import params.ArgsMap
import picker.OrganizerArguments
import picker.OrganizerResult
import yo.lib.mp.model.YoModel

/** The landscape organizer's state: its landscapes, the one selected, the open category, and the result it posts. */
class LandscapeOrganizerViewModel : ViewModel() {
    val landscapes = MutableLiveData<List<LandscapeItem>>()
    val selectedId = MutableLiveData<String?>()
    private var category = CategoryItem.NATIVE

    /** The landscape chosen; each result reaches the observers once. */
    val results = OneShotLiveData<OrganizerResult>()
    val visibility = MutableLiveData<Boolean?>()

    /** Told to open a category's screen, with its arguments ("categoryItem" and the selection). */
    val events: MutableList<(ArgsMap?) -> Unit> = ArrayList()

    /** Takes the arguments present in [args]; the rest of the state stays. */
    fun restoreParams(args: ArgsMap) {
        // Landscapes are read only the first time; later calls keep the list already there.
        if (landscapes.value == null) landscapes.value = LandscapeItem.all()
        // Keyed on presence, so the selection changes only when the arguments carry the key.
        if (args.map.containsKey(OrganizerArguments.SELECTED_LANDSCAPE_ID)) {
            selectedId.value = resolve(OrganizerArguments.fromMap(args).selectedLandscapeId)
        }
    }

    fun setArguments(args: ArgsMap) = restoreParams(args)

    /** True when the arguments select another landscape than this organizer shows, so a fresh one is needed. */
    fun applyArguments(args: OrganizerArguments) = resolve(args.selectedLandscapeId) != selectedId.value

    private fun resolve(id: String?) = YoModel.landscapeManager.resolveLandscapeIdOrNull(id)

    fun setLandscapes(value: List<LandscapeItem>) {
        landscapes.value = value
    }

    fun selectCategory(value: CategoryItem) {
        category = value
    }

    fun selectItem(value: CategoryItem) = selectCategory(value)

    fun selectLandscapeId(id: String) {
        selectedId.value = id
    }

    fun clearSelection() {
        selectedId.value = null
    }

    /** The user chose [item]: it is selected and posted as the result. */
    fun selectLandscape(item: LandscapeItem) {
        selectedId.value = item.id
        // The selection is set first, so observers of the result already see it selected.
        results.value = OrganizerResult(item.id)
    }

    /** "More" on the open category. */
    fun openCategory() {
        val args = ArgsMap(mapOf("categoryItem" to category, OrganizerArguments.SELECTED_LANDSCAPE_ID to selectedId.value))
        // Iterates a copy, so a listener may add or remove listeners while it runs.
        for (listener in events.toList()) listener(args)
    }
}

/** A LiveData whose value reaches the observers once: an observer added later does not get it again. */
class OneShotLiveData<T : Any> : MutableLiveData<T>() {
    /** True from a new value until an observer has it. */
    var isPending = false
        private set

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner) {
            // The flag is shared: with several observers, only the first one called gets the
            // value.
            if (isPending) {
                isPending = false
                observer.onChanged(it)
            }
        }
    }

    override fun setValue(value: T?) {
        // Set before super.setValue, which dispatches at once to active observers, so they see it
        // pending.
        isPending = true
        super.setValue(value)
    }
}
