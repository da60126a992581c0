/*
 * Shows a paywall presentation inside a fragment and reports what the user did with it.
 * onViewCreated reads the arguments set by newInstance and calls getPresentation, which checks SDK
 * configuration, fetches the presentation, registers it in PLYViewController and hands it to
 * display to build its view tree. The content stays hidden behind a spinner until
 * onContainersLoaded runs, either from PLYViewController or from a 500 ms fallback.
 * onOpenPresentation stacks nested presentations on a back stack, and restoreState re-enables the
 * one underneath when they close. onCloseFragment clears the shared PLYEvent state once and, for
 * the root presentation, delivers the result callback.
 */
package io.fenteno.views.template

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import io.fenteno.R
import io.fenteno.common.getDeviceType
import io.fenteno.common.isTV
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPresentation
import io.fenteno.views.PLYPurchaseFragment
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.getComponentView
import io.fenteno.views.parseColor
import io.fenteno.views.template.containers.ContainerView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Receives component callbacks (purchase, restore, links, nested presentations, containers loaded)
 * from PLYViewController, which registers this instance in onAttach and removes it in
 * onCloseFragment.
 */
class PLYTemplateFragment : PLYPurchaseFragment(), PLYViewController.Listener {

    companion object {
        /**
         * Any argument may be null. The keys must match those read in onViewCreated and onRefresh.
         * No "template" key is set here, so fragments built this way get a null resourceId and
         * load their presentation remotely.
         */
        fun newInstance(
            presentationId: String?,
            placementId: String?,
            productId: String?,
            planId: String?
        ): PLYTemplateFragment {
            return PLYTemplateFragment().apply {
                arguments = bundleOf(
                    Pair("placementId", placementId),
                    Pair("presentationId", presentationId),
                    Pair("productId", productId),
                    Pair("planId", planId)
                )
            }
        }
    }

    /**
     * Set only by handleActionBar when the host activity has an action bar. onContainersLoaded
     * then keeps the close button hidden.
     */
    private var hasActionBar: Boolean = false
    /**
     * onClose, onDestroyView and onDetach can all reach onCloseFragment, and this flag makes its
     * teardown run once per instance.
     */
    private var closed = false
    /**
     * Set only by onContainersLoaded and cleared by onRefresh. It lets the reveal happen once per
     * load and gates onStart's onDisplayed call.
     */
    internal var loaded = false

    /**
     * requireView throws before a view exists, so the first access to these lazy views must come
     * after onCreateView. The looked-up view is then cached for the life of this instance.
     */
    private val buttonCloseTemplate: ImageView by lazy {
        requireView().findViewById(R.id.buttonCloseTemplate)
    }

    internal val content: FrameLayout by lazy {
        requireView().findViewById(R.id.content)
    }

    internal val contentLoadingProgress: ProgressBar by lazy {
        requireView().findViewById(R.id.contentLoadingProgress)
    }

    /**
     * Runs in lifecycleScope, so it is cancelled when the fragment is destroyed. It builds the
     * root component full size, adds it to content, and then retries fetching products if none
     * exist yet.
     */
    private fun display(presentation: PLYPresentation) = lifecycleScope.launch {
        // The coroutine can start after the fragment has been detached, and requireContext further
        // down would throw.
        if(!isAdded) return@launch

        // On refresh this replaces the previous tree instead of stacking a second one on top of
        // it.
        content.removeAllViews()

        presentation.root?.let { root ->
            val componentView = content.getComponentView(root)
            componentView?.componentView?.let {
                it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                // Only ContainerView roots are registered with PLYViewController. Other root views
                // are added without registration.
                if(componentView is ContainerView) {
                    PLYViewController.addContainer(componentView)
                }
                content.addView(it)

                // Fallback in case the containers never report being loaded
                content.post {
                    // The fallback waits on the main thread, where the containers report loaded
                    // too, so only one of them finds loaded unset.
                    lifecycleScope.launch {
                        // Example: if the containers report at 300 ms, loaded is already true when
                        // this runs at 500 ms, and nothing happens. If they never report, this
                        // call reveals the content.
                        delay(500)
                        if(!loaded) onContainersLoaded()
                    }
                }
            }
        }

        // Only logs a warning and does not change what is displayed.
        if(Fenteno.isAnonymous() && PLYViewController.paywallActionHandler == null) {
            PLYLogger.w("Your app is showing paywalls to anonymous users but doesn't listen to Login tapped button event. You shall use `Fenteno.setPaywallActionsInterceptor() to listen to that event and display your login view or identify your user using `Fenteno.userLogin()`")
        }

        // Makes one retry. If products are still missing, the paywall is shown anyway and a
        // StoreProductFetchFailed event is sent.
        if (!PLYProductsManager.hasStoreProducts()) {
            PLYLogger.w("Trying again to retrieve ${PLYStoreManager.getStoreType()} products to purchase")
            Fenteno.allProducts()

            if (PLYProductsManager.hasStoreProducts()) {
                // Labels are rebuilt so they can show prices now that store products exist.
                PLYViewController.updateAllLabels()
            } else {
                val message = "No products were found in ${PLYStoreManager.getStoreType()} to purchase"
                PLYLogger.w(message)
                PLYManager.newEvent(
                    PLYEvent.StoreProductFetchFailed(null)
                )
            }
        }

        if(requireContext().getDeviceType() == "TV") PLYViewController.setupFocus()

    }
    /**
     * Presentation id read from the fragment arguments
     */
    internal var presentationId: String? = null

    /**
     * Every failure path calls onPresentationLoaded(false) before showing an alert whose action is
     * onClose. The one-shot loaded callback therefore fires with false, and the user leaves the
     * screen by dismissing the alert.
     */
    private fun getPresentation(
        placementVendorId: String?,
        productId: String?,
        planId: String?,
        resourceId: String?
    ) = lifecycleScope.launch {
        if (!isAdded) return@launch

        if (Fenteno.apiKey == null) {
            onPresentationLoaded(false)
            "SDK configuration failed : API Key not set".let {
                PLYLogger.e(it)
                displayAlert(PLYAlertMessage.InAppError(PLYError.Application(message = it)), action = ::onClose)
            }
            return@launch
        }

        // Configures on demand with this fragment's context, then checks again because
        // configuration can still leave the SDK unconfigured.
        if (!PLYManager.isConfigured()) {
            PLYManager.setContext(requireContext())
            PLYManager.configure()

            if (!PLYManager.isConfigured()) {
                onPresentationLoaded(false)
                "SDK configuration failed : Store or products not set".let {
                    PLYLogger.e(it)
                    displayAlert(PLYAlertMessage.InAppError(PLYError.Application(message = it)), action = ::onClose)

                }
                return@launch
            }
        }

        // The block runs only while the lifecycle is at least CREATED, so the view and context
        // lookups inside it have a live fragment.
        lifecycle.whenCreated {

            // These two stay swapped until onContainersLoaded makes the content visible and hides
            // the progress bar.
            content.visibility = View.INVISIBLE
            contentLoadingProgress.visibility = View.VISIBLE

            val presentation = try {
                // A non-null "template" argument loads a local test presentation from assets
                // instead of calling the presentation manager.
                if (resourceId != null) {
                    PLYPresentationManager.getTestPresentation(
                        requireContext().assets,
                        resourceId
                    )
                } else {
                    // Fields the fetched presentation lacks are taken from the presentation
                    // currently on screen, so a nested presentation keeps its parent's
                    // attribution. Example: the child's abTestId is null and the parent's is set,
                    // so the child gets the parent's value; a child value that is not null is
                    // kept.
                    PLYPresentationManager.getPresentation(presentationId, placementVendorId, productId, planId).let {
                        it.copy(
                            abTestId = it.abTestId ?: PLYViewController.current?.presentation?.abTestId,
                            abTestVariantId = it.abTestVariantId ?: PLYViewController.current?.presentation?.abTestVariantId,
                            abTestVariantVendorId = it.abTestVariantVendorId ?: PLYViewController.current?.presentation?.abTestVariantVendorId,
                            abTestVendorId = it.abTestVendorId ?: PLYViewController.current?.presentation?.abTestVendorId,
                            placementId = it.placementId ?: PLYViewController.current?.presentation?.placementId,
                            placementVendorId = it.placementVendorId ?: PLYViewController.current?.presentation?.placementVendorId
                        )
                    }
                }
            } catch (e: PLYError) {
                // Only PLYError is caught here; any other exception passes through.
                onPresentationLoaded(false)
                "Error fetching presentation ${e.message}".let {
                    PLYLogger.e(it, e)
                    displayAlert(PLYAlertMessage.InAppError(e), action = ::onClose)
                }
                // Leaves whenCreated before registration, so PLYViewController.presentations gets
                // no entry for a failed fetch.
                return@whenCreated
            }

            // Every plan of the presentation is registered with PLYEvent before anything is drawn.
            PLYPresentationManager.fetchAllPlans(presentation).forEach {
                PLYEvent.addPlan(it)
            }

            // Registered by id and made current before display, so the presentation is in the map
            // by the time containers report loaded. onCloseFragment later removes it by
            // currentPresentationId.
            PLYViewController.apply {
                presentations[presentation.id] = PresentationProperties(
                    presentation = presentation
                )

                currentPresentationId = presentation.id
            }

            // These attribution fields are cleared again in onCloseFragment.
            PLYEvent.apply {
                displayedPresentation = presentation.vendorId
                this.placementVendorId = presentation.placementVendorId
                abTestVendorId = presentation.abTestVendorId
                abTestVariantVendorId = presentation.abTestVariantVendorId
            }

            handleActionBar(presentation.vendorId)

            display(presentation)

            content.setBackgroundColor(
                presentation.backgroundColor.parseColor(
                    Color.WHITE
                )
            )
        }
    }

    /**
     * Prefers the AppCompat support action bar and falls back to the framework one. With neither,
     * hasActionBar stays false. A null title leaves the existing title unchanged.
     */
    internal fun handleActionBar(title: String?) {
        val activity = activity
        if (activity is AppCompatActivity) {
            activity.supportActionBar?.let { actionBar ->
                hasActionBar = true
                actionBar.setDisplayHomeAsUpEnabled(true)
                title?.let {
                    actionBar.title = it
                }
            }
        } else {
            activity?.actionBar?.let { actionBar ->
                hasActionBar = true
                actionBar.setDisplayHomeAsUpEnabled(true)
                title?.let {
                    actionBar.title = it
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enables handling of the home (up) button in onOptionsItemSelected
        @Suppress("DEPRECATION")
        setHasOptionsMenu(true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Pairs with removeListener in onCloseFragment.
        PLYViewController.addListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Both layouts must define content, contentLoadingProgress and buttonCloseTemplate.
        // Otherwise the lazy lookups return null into non-null properties and throw.
        return if (requireContext().isTV()) {
            inflater.inflate(R.layout.ply_fragment_tv_template, container, false)
        } else {
            inflater.inflate(R.layout.ply_fragment_template, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // avoid click through presentation view
        view.setOnClickListener { }

        // A parent presentation passes its own background color through onOpenPresentation, so the
        // nested one matches it while loading.
        arguments?.getString("backgroundColor")?.let {
            view.setBackgroundColor(it.parseColor(Color.WHITE))
        }

        // A parent passes its close button color as the spinner color. Without it, ply_white_tv is
        // used.
        arguments?.getString("progressColor")?.let {
            contentLoadingProgress.indeterminateTintList = ColorStateList.valueOf(it.parseColor(Color.BLACK))
        } ?: run {
            contentLoadingProgress.indeterminateTintList =
                ColorStateList.valueOf(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.ply_white_tv,
                        null
                    )
                )
        }

        // The bottom system inset becomes padding, and with clipToPadding off the content can draw
        // beneath it. The insets are returned unconsumed.
        content.setOnApplyWindowInsetsListener { _, insets ->
            content.setPaddingRelative(0, 0, 0, insets.systemWindowInsetBottom)
            content.clipToPadding = false
            insets
        }

        // Must be set before getPresentation, which reads this property when fetching.
        presentationId = arguments?.getString("presentationId")

        // Moves the close button below the top system inset, such as the status bar.
        buttonCloseTemplate.setOnApplyWindowInsetsListener { _, insets ->
            val layoutParams = buttonCloseTemplate.layoutParams as FrameLayout.LayoutParams
            layoutParams.topMargin = insets.systemWindowInsetTop
            buttonCloseTemplate.layoutParams = layoutParams
            insets
        }

        getPresentation(
            arguments?.getString("placementId"),
            arguments?.getString("productId"),
            arguments?.getString("planId"),
            arguments?.getString("template")
        )

        buttonCloseTemplate.setOnClickListener {
            onClose()
        }
    }

    /**
     * Runs before super.onDestroyView while the context is still attached, because onCloseFragment
     * may call requireContext. The later call from onDetach is then skipped by the closed flag.
     */
    override fun onDestroyView() {
        onCloseFragment()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        onCloseFragment()
    }

    override fun hideProgress() {
        PLYViewController.resetToNormalState()
    }

    /**
     * The success branches record purchaseResult and planToBuy before the isAdded check. The
     * result therefore reaches the callback in onCloseFragment even when no alert can be shown.
     */
    override fun observeState(state: State) {
        when (state) {
            is State.PurchaseComplete -> {
                PLYViewController.apply {
                    this.purchaseResult = PLYProductViewResult.PURCHASED
                    this.planToBuy = state.plan
                }
                if (!isAdded) return
                displayAlert(
                    if (PLYManager.storage.vendorUserId != null)
                        PLYAlertMessage.InAppSuccess
                    else PLYAlertMessage.InAppSuccessUnauthentified,
                    action = {
                        if(isAdded && isVisible) PLYViewController.close(true)
                    }
                )
            }
            is State.RestorationComplete -> {
                PLYViewController.apply {
                    this.purchaseResult = PLYProductViewResult.RESTORED
                    this.planToBuy = state.plan
                }
                // A silent restoration records the result but shows no alert.
                if (!isAdded || state.isSilent) return
                displayAlert(
                    if (PLYManager.storage.vendorUserId != null)
                        PLYAlertMessage.InAppRestorationSuccess
                    else PLYAlertMessage.InAppSuccessUnauthentified,
                    action = {
                        if(isAdded && isVisible) PLYViewController.close(true)
                    }
                )
            }
            is State.PurchaseDeferred -> {
                // Looks for the product that owns planToBuy and then for a subscription on any of
                // that product's plans, to show its renewal date. If none is found, the alert gets
                // a null date.
                PLYManager.newEvent(PLYEvent.ReceiptValidated(state.planVendorId))
                val product =  PLYManager.storage.products.firstOrNull { products -> products.plans.any { it.id == PLYViewController.planToBuy?.id}}
                val subscription = product?.let {
                    val productPlans = it.plans.map { plan -> plan.id }
                    PLYManager.storage.subscriptions
                        .firstOrNull { subscription -> productPlans.contains(subscription.plan.id) }
                }

                displayAlert(
                    PLYAlertMessage.InAppOptionChangedSuccess(
                        subscription?.data?.getFormattedRenewalDate(requireContext())),
                    action = {
                        if(isAdded && isVisible) PLYViewController.close(true)
                    }
                )
                // Runs after the alert is requested, returning the controller to its normal state.
                hideProgress()
            }
            else -> super.observeState(state)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow, enabled in handleActionBar, pops this fragment's back stack entry.
        return if (item.itemId == android.R.id.home) {
            @Suppress("DEPRECATION")
            (parentFragmentManager.popBackStack())
            true
        } else
            super.onOptionsItemSelected(item)
    }

    /**
     * Undoes the shared state set while this presentation was shown. The closed check makes this
     * teardown run once.
     */
    private fun onCloseFragment() {
        if (closed) return

        closed = true

        PLYEvent.apply {
            this.displayedPresentation = null
            this.placementVendorId = null
            this.abTestVendorId = null
            this.abTestVariantVendorId = null
            fromDeeplink = false
            selectedPlan = null
            purchasablePlans.clear()
            carousels.clear()
        }

        // Resets the store state so a stale purchase state is not seen by the next observer.
        PLYStoreManager.updateState(State.Unknown)

        PLYViewController.apply {
            // The current presentation is destroyed before its map entry is removed.
            current?.onDestroy()

            if (presentations.isNotEmpty()) {
                // Drops the closing presentation, the current one, and the one opened last before
                // it becomes current. When the map ends up empty, isRootFragment reports true
                // below.
                presentations.remove(currentPresentationId)

                if (presentations.keys.isNotEmpty()) {
                    currentPresentationId = presentations.keys.last()
                    // On TV, focus setup runs again for the presentation that becomes current.
                    if(requireContext().getDeviceType() == "TV") PLYViewController.setupFocus()
                }
            }
            removeListener(this@PLYTemplateFragment)
        }

        // We're actually exiting the "screen", we should notify the callback as relevant data is available
        if (isRootFragment()) {
            PLYViewController.apply {
                // Example: the user closes without buying, so purchaseResult is null and becomes
                // CANCELLED, and the callback receives CANCELLED with planToBuy. A one-off
                // callbackResultHandler is preferred over the default. Both it and the result are
                // cleared so the next paywall starts fresh.
                if (purchaseResult == null)
                    purchaseResult = PLYProductViewResult.CANCELLED

                val callback =
                    callbackResultHandler ?: defaultCallbackResultHandler

                purchaseResult?.let { result ->
                    callback?.invoke(result, planToBuy)
                }

                callbackResultHandler = null
                purchaseResult = null
            }
        } else {
            // The lifecycleScope of this fragment is being torn down, so the parent's restore is
            // launched in GlobalScope instead.
            GlobalScope.launch {
                PLYViewController.restoreState()
            }
        }
    }

    /**
     * The callback fires once: it is set to null after use, so later calls, including from
     * onRefresh, invoke nothing. The parameter shadows the loaded field.
     */
    internal fun onPresentationLoaded(loaded: Boolean) {
        PLYViewController.apply {
            callbackPaywallLoaded?.invoke(loaded)
            callbackPaywallLoaded = null
        }
    }

    /**
     * This is the root only when no presentations remain and neither the parent's child back stack
     * nor this fragment's back stack holds entries. parentFragmentManager throws when the fragment
     * is not associated with a manager. That exception is swallowed, and the result is then true.
     */
    @Suppress("ControlFlowWithEmptyBody")
    private fun isRootFragment(): Boolean {
        try {
            if (PLYViewController.presentations.isNotEmpty())
                return false
            if ((parentFragment?.childFragmentManager?.backStackEntryCount ?: 0) != 0)
                return false
            if (parentFragmentManager.backStackEntryCount != 0)
                return false
        } catch (e: Exception) {
        }
        return true
    }

    /**
     * Tries the parent's child back stack first, then this fragment's back stack, and finally the
     * activity's back handling. When popping this fragment's back stack removes nothing, the
     * activity's back handling runs as well.
     */
    override fun onClose() {
        PLYStoreManager.readyToPurchase()

        if(isAdded && (parentFragment?.childFragmentManager?.backStackEntryCount ?: 0) > 0) {
            parentFragment?.childFragmentManager?.popBackStackImmediate()
            onCloseFragment()
        }
        else if (isAdded && parentFragmentManager.backStackEntryCount > 0) {
            @Suppress("DEPRECATION")
            val popped = parentFragmentManager.popBackStackImmediate()
            onCloseFragment()
            if (!popped) (activity as? ComponentActivity)?.onBackPressed()
        } else {
            onCloseFragment()
            (activity as? ComponentActivity)?.onBackPressed()
        }
    }

    override fun onContainersLoaded() {
        // Both the listener and the 500 ms fallback in display can call this, and only the first
        // call takes effect.
        if (loaded) return

        loaded = true
        lifecycleScope.launch {
            // Waits briefly after loading so the views have laid out before dimension constraints
            // are applied.
            delay(50)

            PLYViewController.apply {
                applyDimensionsConstraints()
                // Preselects the presentation's default plan and default nested presentation.
                applySelectedForPlan(null, current?.presentation?.defaultPlanVendorId)
                applySelectedForPresentation(null, current?.presentation?.defaultPresentationVendorId)
                current?.onDisplayed()

                content.visibility = View.VISIBLE
                contentLoadingProgress.visibility = View.GONE

                // Shown only when the activity has no action bar and the presentation asks for the
                // button. Its tint defaults to black.
                buttonCloseTemplate.visibility =
                    if (hasActionBar.not() && current?.presentation?.isCloseButtonVisible == true) View.VISIBLE
                    else View.GONE

                buttonCloseTemplate.imageTintList =
                    ColorStateList.valueOf(current?.presentation?.closeButtonColor.parseColor(Color.BLACK))
            }

            PLYManager.newEvent(PLYEvent.PresentationViewed)

            // Completes the one-shot loaded callback with true after the PresentationViewed event
            // has been sent.
            onPresentationLoaded(true)
        }
    }

    override fun onStart() {
        super.onStart()
        // Pairs with onHidden in onStop so the current presentation tracks visibility across stop
        // and start. Before this fragment has loaded, current is still the presentation it covers.
        if (loaded) PLYViewController.current?.onDisplayed()

    }

    override fun onStop() {
        super.onStop()
        // Pairs with onDisplayed in onStart and restoreState, so the current presentation is
        // marked hidden while this fragment is stopped.
        PLYViewController.current?.onHidden()
    }

    override fun onDisplayError(alertMessage: PLYAlertMessage) {
        displayAlert(alertMessage)
    }

    override fun onRestore() {
        PLYManager.newEvent(PLYEvent.RestoreStarted)
        // The false argument is passed through unchanged to the manager's restore.
        PLYManager.restorePurchases(false)
    }

    override fun onRefresh() {
        // Clearing loaded lets the reloaded tree be revealed again, either by its containers or by
        // the fallback.
        loaded = false
        getPresentation(
            arguments?.getString("placementId"),
            arguments?.getString("productId"),
            arguments?.getString("planId"),
            arguments?.getString("template")
        )
    }

    override fun onPurchase(plan: PLYPlan) {
        purchase(plan)
    }

    override fun onOpenWebView(title: String?, url: String) {
        try {
            // The title falls back to the URL's host and then to an empty string. Example: a null
            // title with a URL whose host is h gives h.
            val webTitle = title ?: Uri.parse(url).host ?: ""
            if(requireContext().isTV()) {
                // TV devices open the link activity instead of the in-app web view.
                startActivity(
                    PLYTVLinkActivity.newIntent(
                        requireContext(),
                        url,
                        webTitle
                    )
                )
            } else {
                startActivity(
                    PLYWebViewActivity.newIntent(
                        requireContext(),
                        url,
                        webTitle
                    )
                )
            }
        } catch (e: ActivityNotFoundException) {
            PLYLogger.e("Unable to display $url", e)
        }
    }

    override fun onOpenExternalDeepLink(url: String) {
        try {
            // Any exception here, not only a missing handler, is logged and ignored.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            PLYLogger.e("Unable to open $url", e)
        }
    }

    override fun onOpenPresentation(presentationVendorId: String?) {
        // The nested presentation handles purchase states from now on. restoreState observes them
        // again when this presentation comes back.
        Fenteno.purchaseStateLiveData.removeObservers(viewLifecycleOwner)
        if (!isAdded) return
        if(requireContext().isTV()) {
            // On TV, focus is blocked on this presentation so it stays on the one opened above it.
            view?.isFocusable = false
            view?.isFocusableInTouchMode = false
            (view as ViewGroup).descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        PLYViewController.current?.onHidden()

        val fragment = Fenteno.presentationFragment(
            presentationVendorId,
        ) ?: return

        // These become the backgroundColor and progressColor arguments read in the nested
        // fragment's onViewCreated.
        fragment.arguments?.putString(
            "backgroundColor",
            PLYViewController.current?.presentation?.backgroundColor
        )
        fragment.arguments?.putString(
            "progressColor",
            PLYViewController.current?.presentation?.closeButtonColor
        )

        // When this view sits inside a parent View, the nested fragment is added to that parent's
        // container through parentFragmentManager. Otherwise the childFragment container is used.
        // Either transaction goes on a back stack, which onClose pops.
        view?.parent?.takeIf { it is View }?.run {

            (this as View).id.let {
                @Suppress("DEPRECATION")
                parentFragmentManager
                    .beginTransaction()
                    .addToBackStack(null)
                    .add(it, fragment, "PresentationFragment")
                    .commit()
            }
        } ?: run {
            view?.findViewById<FragmentContainerView>(R.id.childFragment)?.apply {
                this.visibility = View.VISIBLE
            }

            @Suppress("DEPRECATION")
            childFragmentManager
                .beginTransaction()
                .addToBackStack(null)
                .add(R.id.childFragment, fragment, "PresentationFragment")
                .commit()
        }

    }

    override fun onOpenPromoCode() {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(PLYStoreManager.getPromoCodeUrl())
                )
            )

        } catch (e: Exception) {
            PLYLogger.e("Unable to open store for promo code", e)
        }

    }

    /**
     * Reverses onOpenPresentation once a nested presentation has closed: focus is restored on TV,
     * purchase states are observed again, and the presentation is marked displayed.
     * viewLifecycleOwner needs a view, so the isAdded guard comes first.
     */
    override fun restoreState() {
        if(!isAdded) return
        context?.let {
            if(it.isTV()) {
                view?.isFocusable = true
                view?.isFocusableInTouchMode = true
                (view as ViewGroup).descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                view?.requestFocus()
            }
        }
        Fenteno.purchaseStateLiveData.observe(viewLifecycleOwner, stateObserver)
        PLYViewController.current?.onDisplayed()
    }
}
