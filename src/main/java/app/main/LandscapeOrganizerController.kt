/*
 * Runs the landscape organizer screen, a child fragment of the host MainFragment: it opens,
 * reuses, hides and removes that fragment and turns its finished result into a landscape choice
 * for the current location. openLandscapeOrganizer builds arguments from the selected location's
 * landscape id and calls showLandscapeOrganizer. attachObservers then routes the organizer view
 * model's results to onLandscapeOrganizerFinish, its visibility to removeLandscapeOrganizer, and
 * its events to showCategoryFragment. observeCategories forwards events from the nested categories
 * fragment into the same organizer view model. pendingResult holds a result until the host is
 * ready, and pendingReopen marks an organizer that restoreVisibleOrganizer hid so that
 * restoreIfPending can show it again.
 */
package app.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import asserts.DebugAsserts
import bundles.BundleBuilder
import bundles.BundleConverter
import callbacks.ResultCallback
import catalog.CategoryViewModel
import categories.CategoriesFragment
import common.Analytics
import common.ErrorReporting
import common.AppFlags
import app.settings.OptionsPreferences
import organizer.LandscapeItem
import organizer.LandscapeOrganizerViewModel
import params.ArgsMap
import picker.OrganizerArguments
import picker.OrganizerResult
import core.Logger
import core.AppContext
import rs.lib.mp.event.EventListeners
import rs.lib.mp.task.Task
import app.host.AppHost
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.LandscapeViewModelFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * The host is the owner of the organizer fragment, through its childFragmentManager, and the
 * lifecycle owner of every LiveData observer registered here.
 */
class LandscapeOrganizerController(private var host: MainFragment) {
    /**
     * Set only when a new organizer is shown, not when one is already visible.
     * onLandscapeOrganizerFinish calls it with the result intent.
     */
    private var resultCallback: ResultCallback? = null
    /**
     * Set when restoreVisibleOrganizer hides a visible organizer. Cleared by restoreIfPending and
     * hideOrganizer.
     */
    var pendingReopen = false

    // Result kept until the host is ready to apply it
    var pendingResult: OrganizerResult? = null
    /**
     * Counts organizer fragments added by showLandscapeOrganizer and not yet detached. While it is
     * one or more, no further fragment is added.
     */
    private var fragmentCount = 0
    private var viewDestroyed = false

    /**
     * Kept as a single instance so attachObservers can test events.contains and avoid adding it
     * twice. Event args must be non-null.
     */
    private val modelListener: (ArgsMap?) -> Unit = { args ->
        showCategoryFragment(checkNotNull(args))
    }
    /**
     * The observers are fields so that each observe call passes the same instance, and
     * removeObservers(host) drops them together.
     */
    private val resultObserver = Observer<OrganizerResult?> { onLandscapeOrganizerFinish(checkNotNull(it)) }
    /**
     * A true visibility value removes the organizer fragment entirely; false and null-checked
     * values do nothing else.
     */
    private val visibilityObserver = Observer<Boolean?> { visible ->
        if (checkNotNull(visible)) removeLandscapeOrganizer()
    }

    /**
     * An empty Bundle is still non-null, so restoreOrganizer calls restoreParams with an empty map
     * before showing the fragment.
     */
    fun restoreIfPending() {
        if (pendingReopen) {
            restoreOrganizer(Bundle())
            pendingReopen = false
        }
    }

    /**
     * When a visible organizer already exists, only its view model receives the new arguments and
     * the earlier callback is kept. Otherwise the callback is replaced and a fresh argument bundle
     * is built.
     */
    fun openLandscapeOrganizer(args: Bundle? = null, callback: ResultCallback? = null) {
        Logger.logTagged(LOG_TAG, "openLandscapeOrganizer")
        val fragment = findOrganizerFragment()
        if (fragment != null && !fragment.isHidden) {
            fragment.setMenuVisibility(true)
            Logger.logTagged(LOG_TAG, "openLandscapeOrganizer: skipping. Already opened!")
            ViewModelProvider(fragment, LandscapeViewModelFactory.get())
                .get(LandscapeOrganizerViewModel::class.java)
                .setArguments(ArgsMap(BundleConverter.toMap(args ?: Bundle.EMPTY)))
            return
        }
        resultCallback = callback
        Analytics.track("open_landscape_organizer", null)
        val locationManager = AppHost.instance.model.locationManager
        val landscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(locationManager.getSelectedId())
        // putAll runs after putString, so a caller-supplied "selectedLandscapeId" overrides the
        // one derived from the selected location.
        val bundleArgs = Bundle().apply {
            putString("selectedLandscapeId", landscapeId)
            if (args != null) putAll(args)
        }
        // Paired with decrementResumeDepth, which runs either when a result is applied or when
        // back hides the organizer.
        host.incrementResumeDepth()
        showLandscapeOrganizer(bundleArgs)
    }

    /**
     * The organizer menu is hidden while categories are shown, and handleBackPressed shows it
     * again. commitNow makes the new fragment findable at once, so observeCategories below can
     * locate it.
     */
    private fun showCategoryFragment(args: ArgsMap) {
        val organizerFragment = findOrganizerFragment()
        organizerFragment?.setMenuVisibility(false)
        val fragment = CategoriesFragment()
        fragment.arguments = BundleBuilder.toBundle(args.map)
        // Debug builds only: this marshals the categoryItem parcelable to log its byte size, and
        // recycles the parcel first.
        if (AppFlags.isDebug) {
            val parcel = Parcel.obtain()
            parcel.writeParcelable(args.get("categoryItem") as Parcelable?, 0)
            val data = parcel.marshall()
            parcel.recycle()
            Logger.log(LOG_TAG, "onMoreClick: parcel size=${data.size}")
        }
        checkNotNull(findOrganizerFragment()).childFragmentManager.beginTransaction()
            .replace(R.id.landscape_categories_fragment, fragment)
            .commitNow()
        observeCategories()
    }

    private fun showLandscapeOrganizer(arguments: Bundle) {
        Logger.logTagged(LOG_TAG, "showLandscapeOrganizer")

        val platform = AppHost.instance.platformFactory
        platform.titleBar().setTitle(getActivity(), "Landscape Organizer")

        val fragmentManager = host.childFragmentManager
        var fragment = fragmentManager.findFragmentById(R.id.landscape_organizer_container)

        // If a fragment already exists, its view model gets the parsed arguments first. A true
        // return makes the code drop that fragment and build a new one from the same bundle.
        var handledByViewModel = false
        if (fragment != null) {
            val incomingArgs = ArgsMap(BundleConverter.toMap(arguments))
            val organizerArgs = OrganizerArguments.fromMap(incomingArgs)
            val viewModel = ViewModelProvider(fragment, LandscapeViewModelFactory.get())
                .get(LandscapeOrganizerViewModel::class.java)
            handledByViewModel = viewModel.applyArguments(organizerArgs)
        }
        if (handledByViewModel && fragment != null) {
            removeLandscapeOrganizer()
            fragment = null
        }

        if (fragment == null) {
            // A count of one or more means an earlier fragment has not yet detached, so nothing is
            // added.
            if (fragmentCount >= 1) return
            fragmentCount++
            val created = LandscapeOrganizerFragment()
            val adConsent = host.win.adConsent
            // Without a consent object, personalized ads default to false.
            val adsOn: Boolean = adConsent?.isPersonalizedAllowed() ?: false
            arguments.putBoolean("enable_personalized_ads", adsOn)
            created.arguments = arguments
            // Observers are wired only once the new fragment reports that it is attached.
            created.onAttached.add(EventListeners.create {
                attachObservers(created)
            })
            // On detach the count drops. Any count still above zero is reported, and with
            // assertions enabled it also throws.
            created.onDetached.add {
                fragmentCount -= 1

                if (AppFlags.assertionsEnabled && fragmentCount != 0) {
                    error("Check failed.")
                }
                if (fragmentCount > 0) {
                    ErrorReporting.setCustomKey("fragmentCounter", fragmentCount.toString())
                    ErrorReporting.report(IllegalStateException("More than one fragment attached to the model"))
                }
            }
            fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.landscape_organizer_container, created)
                .commit()
        } else {
            // A reused fragment gets its observers back and is shown with restored params.
            attachObservers(fragment)
            restoreOrganizer(arguments)
        }
    }

    /**
     * Does nothing without an organizer, and a null bundle skips restoreParams. The show
     * transaction uses commit, so it runs asynchronously.
     */
    private fun restoreOrganizer(arguments: Bundle?) {
        val organizerFragment = findOrganizerFragment() ?: return
        if (arguments != null) {
            val map = BundleConverter.toMap(arguments)
            val organizerVm = ViewModelProvider(organizerFragment, LandscapeViewModelFactory.get())
                .get(LandscapeOrganizerViewModel::class.java)
            organizerVm.restoreParams(ArgsMap(map))
        }
        if (findCategoriesFragment() != null) {
            observeCategories()
        }
        host.childFragmentManager.beginTransaction()
            .show(organizerFragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commit()
    }

    /**
     * Links category events to the organizer view model: the list goes to setLandscapes, and
     * selection, item, reset, id and category changes go to their matching selectors.
     */
    private fun observeCategories() {
        val categoriesFragment = findCategoriesFragment() ?: return

        val categoryVm = ViewModelProvider(categoriesFragment).get(CategoryViewModel::class.java)
        val organizerVm = ViewModelProvider(checkNotNull(findOrganizerFragment()), LandscapeViewModelFactory.get())
            .get(LandscapeOrganizerViewModel::class.java)
        // A reopen or restore while this screen stays open observes it again: the listeners of the
        // earlier call are dropped first, so each category event runs once.
        listOf(categoryVm.categories, categoryVm.selectedCategory, categoryVm.itemChanged, categoryVm.reset,
            categoryVm.landscapeId, categoryVm.categoryItem).forEach { it.removeAll() }

        categoryVm.categories.add { organizerVm.setLandscapes(it) }
        // Null selections and null category items are ignored, while itemChanged and landscapeId
        // require non-null values.
        categoryVm.selectedCategory.add {
            if (it != null) organizerVm.selectItem(it)
        }
        categoryVm.itemChanged.add(EventListeners.create { item: LandscapeItem? ->
            bindLandscape(checkNotNull(item))
        })
        categoryVm.reset.add(EventListeners.create {
            resetSelection()
        })
        categoryVm.landscapeId.add { organizerVm.selectLandscapeId(checkNotNull(it)) }

        categoryVm.categoryItem.add {
            if (it != null) organizerVm.selectCategory(it)
        }
    }

    /**
     * Detaches the host-owned result and visibility observers and clears every listener on events,
     * not only modelListener.
     */
    private fun removeObservers() {
        val fragment = findOrganizerFragment() ?: return
        val organizerVm = ViewModelProvider(fragment, LandscapeViewModelFactory.get())
            .get(LandscapeOrganizerViewModel::class.java)
        organizerVm.results.removeObservers(host)
        organizerVm.visibility.removeObservers(host)
        organizerVm.events.clear()
    }

    /**
     * Throws if the host is not attached to an activity.
     */
    private fun getActivity(): Activity = host.requireActivity()

    /**
     * Categories live in the organizer's own child fragment manager, so no organizer means no
     * categories.
     */
    private fun findCategoriesFragment(): CategoriesFragment? {
        val organizer = findOrganizerFragment() ?: return null
        return organizer.childFragmentManager
            .findFragmentById(R.id.landscape_categories_fragment) as CategoriesFragment?
    }

    private fun findOrganizerFragment(): LandscapeOrganizerFragment? {
        return host.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
    }

    private fun findViewModel(): LandscapeOrganizerViewModel? {
        val fragment = findOrganizerFragment() ?: return null
        return ViewModelProvider(fragment, LandscapeViewModelFactory.get())
            .get(LandscapeOrganizerViewModel::class.java)
    }

    /**
     * Hiding and, when needed, removal happen before the readiness check. A deferred result is
     * stored, and replaying it through openOrganizerFromDebug runs these steps again;
     * hideOrganizer skips a hidden fragment.
     */
    private fun onLandscapeOrganizerFinish(result: OrganizerResult) {
        hideOrganizer()

        if (result.needsRefresh || result.reloadPending) {
            removeLandscapeOrganizer()
        }

        if (!host.isAppReady) {
            pendingResult = result
            return
        }
        pendingResult = null

        // The resume depth is lowered only when the result is actually applied, not when it is
        // deferred.
        host.decrementResumeDepth()

        val resultIntent = Intent()
        result.putExtras(resultIntent)

        // The callback receives the intent before any result-code branch, so it runs even for code
        // 12.
        resultCallback?.onResult(resultIntent)

        val resultCode = result.resultCode
        // Result code 12 opens activity 1 and ends here, with no change to the location.
        if (resultCode == 12) {
            host.openActivityById(1)
            return
        }

        // Result code 14 posts the result's landscape info to the window dispatcher, skipped if
        // the dispatcher is cancelled, and then goes on to the location update.
        if (resultCode == 14) {
            val dispatcher = host.win.dispatcher()
            dispatcher.post {
                if (dispatcher.isCancelled) return@post
                val landscapeState = host.win.modelAccess.landscapeState()
                landscapeState.current().setLandscape(result.landscapeInfo)
            }
        }

        var landscapeId = resultIntent.getStringExtra("selectedLandscapeId")
        val landscapeModified = resultIntent.getBooleanExtra("extra_landscape_modified", false)
        Logger.logFormat(LOG_TAG, "onLandscapeOrganizerFinish: selectedLandscapeId=%s", landscapeId)
        val landscapeUnlocked = resultIntent.getBooleanExtra("extra_landscape_unlocked", false)

        // apply the selected landscape to the current location
        val locationState = host.win.locationState()
        val location = locationState.value
        val manager = location.locationManager
        var onMainGeo = false
        // The geo-location flag counts only when the current location is the main geo location.
        if (location.isMainGeoLocation) {
            onMainGeo = resultIntent.getBooleanExtra("extra_select_to_geo_location", false)
        }

        // With no id in the result, the id falls back to the landscape mapped to the main location
        // id.
        if (landscapeId == null) {
            val mainId = location.mainId
            if (mainId != null) {
                landscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(mainId)
            }
        }
        // With no main location id, or one that resolves to no city yet (no home known), there is
        // no location to apply the result to.
        val cityId = manager.resolveCityIdOrNull(location.mainId) ?: return
        val info = LocationInfoCollection.get(cityId)

        // With onMainGeo true and id "x", the city info gets "#global" and the geo location info
        // gets "x". Otherwise the city info gets "x" directly.
        if (onMainGeo) {
            val geoInfo = manager.geoLocationInfo
            info.setLandscapeId("#global")
            geoInfo.setLandscapeId(landscapeId)
        } else {
            info.setLandscapeId(landscapeId)
        }
        info.apply()

        // The manager is invalidated and then applied, so the location info written above takes
        // effect.
        manager.invalidate()
        manager.apply()

        if (landscapeId != null) {
            val resolvedId = YoModel.landscapeManager.resolveLandscapeIdOrNull(landscapeId) as String

            OptionsPreferences.ensureDefaults()

            // A modified landscape has its info marked reload-pending under the resolved id.
            if (landscapeModified) {
                LandscapeInfoCollection.get(resolvedId)?.setReloadPending(true)
            }
            val win = host.win
            // Deferred to a later dispatcher turn. It skips a disposed window, and it skips the
            // reload when the current landscape already has this id and was not modified.
            win.dispatcher().postLater {
                if (win.isDisposed) return@postLater
                val currentLandscape = checkNotNull(win.modelAccess.landscapeState().current().getLandscape())
                if (DebugAsserts.isEqual(currentLandscape.id, resolvedId) && !landscapeModified) return@postLater
                waitScreenTask = Task()
                waitScreenTask.start()
                win.modelAccess.loader().load(waitScreenTask, true)
                // The task is finished through the main thread and then a later dispatcher post,
                // so it ends after the load call queued above; both posts check that the window is
                // not disposed. The task started here is kept, as a later result replaces the field.
                val task = waitScreenTask
                AppContext.getInstance().getMainThread().execute {
                    win.dispatcher().postLater {
                        if (win.isDisposed) return@postLater
                        task.done()
                    }
                }
            }
        }
        // The interstitial is shown unless the landscape was unlocked or a landscape request is
        // pending.
        if (!landscapeUnlocked && host.win.landscapeRequest().value == null) {
            host.showInterstitial()
        }
    }

    /**
     * Clears pendingReopen and the title. Only a visible organizer is hidden, synchronously, and
     * only its result observer is removed; visibility and event listeners stay until
     * attachObservers or removeObservers runs.
     */
    private fun hideOrganizer() {
        pendingReopen = false
        AppHost.instance.platformFactory.titleBar().setTitle(getActivity(), null)
        val fragmentManager = host.childFragmentManager
        val organizer = fragmentManager.findFragmentById(R.id.landscape_organizer_container)
        if (organizer != null && organizer.isVisible) {
            fragmentManager.beginTransaction()
                .hide(organizer)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commitNow()
            val organizerVm = ViewModelProvider(organizer, LandscapeViewModelFactory.get())
                .get(LandscapeOrganizerViewModel::class.java)
            organizerVm.results.removeObservers(host)
        }
    }

    /**
     * Each observer is added only when the target has none active, and modelListener only when it
     * is absent, so repeated calls do not double deliveries.
     */
    private fun attachObservers(fragment: Fragment) {
        val viewModel = ViewModelProvider(fragment, LandscapeViewModelFactory.get())
            .get(LandscapeOrganizerViewModel::class.java)
        if (!viewModel.results.hasActiveObservers()) viewModel.results.observe(host, resultObserver)
        if (!viewModel.visibility.hasActiveObservers()) viewModel.visibility.observe(host, visibilityObserver)
        if (!viewModel.events.contains(modelListener)) viewModel.events.add(modelListener)
    }

    private fun resetSelection() {
        findViewModel()?.clearSelection()
    }

    private fun bindLandscape(item: LandscapeItem) {
        ViewModelProvider(checkNotNull(findOrganizerFragment()), LandscapeViewModelFactory.get())
            .get(LandscapeOrganizerViewModel::class.java)
            .selectLandscape(item)
    }

    /**
     * Observers go first, because removeObservers finds the fragment by lookup.
     * commitNowAllowingStateLoss lets removal proceed even after the host's state has been saved.
     */
    fun removeLandscapeOrganizer() {
        Logger.logTagged(LOG_TAG, "removeLandscapeOrganizer")
        if (findOrganizerFragment() == null) return
        removeObservers()
        val transaction = host.childFragmentManager.beginTransaction()
        transaction.remove(checkNotNull(findOrganizerFragment())).commitNowAllowingStateLoss()
    }

    /**
     * Replays a deferred result. It is cleared again only if the host is ready this time.
     */
    fun openOrganizerFromDebug() {
        val pending = pendingResult
        if (pending != null) {
            onLandscapeOrganizerFinish(pending)
        }
    }

    /**
     * Observers are reattached to any organizer found. A visible one is hidden synchronously and
     * flagged for restoreIfPending; categories are re-observed either way.
     */
    fun restoreVisibleOrganizer() {
        val organizerFragment = findOrganizerFragment()
        if (organizerFragment != null) {
            attachObservers(organizerFragment)
            if (!organizerFragment.isHidden) {
                if (AppFlags.toastDebug) Toast.makeText(getActivity(), "Landscape organizer restored and visible", Toast.LENGTH_LONG).show()
                host.childFragmentManager.beginTransaction().hide(organizerFragment).commitNow()
                pendingReopen = true
            }
        }
        if (findCategoriesFragment() != null) {
            observeCategories()
        }
    }

    /**
     * Returns true when back is consumed. No organizer or a hidden one gives false. Without
     * categories, a ready result with observers keeps the screen; otherwise it hides it and
     * returns false. With categories open, the categories fragment is closed and the menu
     * restored.
     */
    fun handleBackPressed(): Boolean {
        val organizer = findOrganizerFragment() ?: return false
        if (!organizer.isVisible) return false
        val categories = findCategoriesFragment()
        if (categories == null) {
            val organizerVm = ViewModelProvider(organizer, LandscapeViewModelFactory.get())
                .get(LandscapeOrganizerViewModel::class.java)
            val results = organizerVm.results
            DebugAsserts.check(results.hasObservers(), "No result observers active!")
            if (results.hasObservers() && organizer.isResultReady) {
                return true
            }
            host.decrementResumeDepth()
            hideOrganizer()
            return false
        }
        findOrganizerFragment()?.setMenuVisibility(true)
        organizer.childFragmentManager.beginTransaction().remove(categories).commitNow()
        return true
    }

    /**
     * Only records the flag and detaches observers; the fragments stay in place.
     */
    fun onDestroyView() {
        Logger.logTagged(LOG_TAG, "onDestroyView")
        viewDestroyed = true
        removeObservers()
    }

    companion object {
        private const val LOG_TAG = "LandscapeOrganizerController"
    }

    /**
     * Assigned inside the deferred load block before use. Each reload replaces it.
     */
    lateinit var waitScreenTask: Task
}
