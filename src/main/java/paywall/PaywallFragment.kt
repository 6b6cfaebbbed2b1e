/*
 * Shows a paywall screen whose data, purchase results, connectivity flag and premium status come
 * from a view model shared with the host activity. onViewCreated must look up every view before it
 * wires the observers and calls showLoading, because those paths write to the lateinit views
 * straight away. Load results fill the header or an error state. Controller events either start a
 * purchase or open a URL. Premium status switches the nav icon, the account actions and whether
 * back presses are swallowed.
 */
package paywall

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.paywall.LayoutIds
import app.paywall.StringIds
import app.paywall.ViewIds
import app.snackbar.makeRedSnackbarForFragment
import billing.LogOutAction
import paywall.Paywall
import billing.BillingException
import com.google.android.material.snackbar.Snackbar
import common.resources.showDialogFragment
import javax.inject.Inject
import events.observeEvent
import javax.inject.Provider
import uk.co.valroro.lib.design.appbar.AppBarLayout

internal abstract class PaywallFragment : Fragment(LayoutIds.fragmentPaywall) {
    lateinit var appBar: AppBarLayout
    lateinit var errorState: Group
    lateinit var errorText: TextView
    lateinit var emptyText: TextView

    lateinit var refresh: Button

    lateinit var headerTitle: TextView
    lateinit var headerDescription: WebView

    lateinit var progressBar: ProgressBar

    lateinit var logOut: View
    lateinit var deleteAccount: View

    // Scoped to the host activity and resolved on first use.
    private val viewModel: PaywallViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val activityViewModel: PaywallViewModel by requireActivity().viewModels {
            paywallViewModelProvider.factory()
        }
        activityViewModel
    }

    @Inject
    lateinit var paywallViewModelProvider: Provider<PaywallViewModel>

    @Inject
    lateinit var logOutAction: LogOutAction

    @Inject
    lateinit var deleteAccountFragmentProvider: DeleteAccountFragmentProvider

    // Swallows back presses while enabled.
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
        }
    }

    @Inject
    lateinit var paywallErrorMapper: PurchaseErrorMapper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tying the callback to this fragment's lifecycle removes it when the fragment is
        // destroyed. It starts enabled, so back is blocked until a premium value arrives.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onResume() {
        super.onResume()
        // When returning from the delete-account screen, this restores back blocking from the last
        // known premium value. If no value has arrived yet, the current enabled state is kept.
        viewModel.isPremiumLiveData.value?.let {
            backPressedCallback.isEnabled = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyText = view.findViewById(ViewIds.emptyText)
        errorState = view.findViewById(ViewIds.errorState)
        errorText = view.findViewById(ViewIds.errorText)
        refresh = view.findViewById(ViewIds.refresh)
        headerTitle = view.findViewById(ViewIds.headerTitle)
        progressBar = view.findViewById(ViewIds.progressBar)
        headerDescription = view.findViewById(ViewIds.headerDescription)
        logOut = view.findViewById(ViewIds.logOut)
        appBar = view.findViewById(ViewIds.appBar)
        deleteAccount = view.findViewById(ViewIds.deleteAccount)

        val paywallContainer = PaywallController.create(this)
        paywallContainer.events.observe(viewLifecycleOwner) {
            handleEvent(it)
        }
        observeResult(paywallContainer)
        observeSubscriptionState()
        observeConnectivity()
        setupRefreshButton()
        observePremium()
        showLoading()
    }

    private val subscriptions: Set<String>
        get() = (arguments?.getStringArray(KEY_ARG_SUBSCRIPTIONS) ?: emptyArray()).toSet()

    private fun observeConnectivity() {
        // Holds the last offline snackbar so that the next online value can dismiss it.
        var snackBar: Snackbar? = null
        viewModel.premiumState.observe(viewLifecycleOwner) { isOnline ->
            if (isOnline) {
                snackBar?.dismiss()
            } else {
                // If no text is available, no snackbar is shown for this change.
                val text = requireView().context.noInternetText() ?: return@observe
                val snackbar = this@PaywallFragment.makeRedSnackbarForFragment(text)
                snackbar.show()
                snackBar = snackbar
            }
        }
    }

    private fun observeSubscriptionState() {
        var snackBar: Snackbar? = null
        // Only the most recent error snackbar is dismissed when a purchase completes.
        viewModel.purchaseCompletedLiveData.observe(viewLifecycleOwner) {
            snackBar?.dismiss()
        }
        viewModel.purchaseResultLiveData.observe(viewLifecycleOwner) { result ->
            val e = result.exceptionOrNull()
            // Cancellation by the user is not treated as an error, so no snackbar is shown.
            if (e != null && !e.isUserCancelled()) {
                val snackbar = makeRedSnackbarForFragment(
                    paywallErrorMapper.getErrorMessage(e)
                ).apply {
                    // Tapping anywhere on the snackbar dismisses it.
                    view.setOnClickListener { onSnackbarActionClicked(this, it) }
                }
                snackbar.show()
                snackBar = snackbar
            }
        }
        // Each event opens the dialog only once. When the plan has no URL, the positive button
        // opens nothing.
        viewModel.purchaseErrorLiveData.observeEvent(viewLifecycleOwner) { plan ->
            showDialogFragment {
                it.setMessage(getString(StringIds.purchaseErrorMessage))
                it.setTitle(getString(StringIds.purchaseErrorTitle))
                it.setPositiveText(getString(StringIds.purchaseErrorPositive))
                it.setNegativeText(requireActivity().cancelButtonText())
                it.setPositiveClickListener {
                    val url = plan.url
                    if (url != null) {
                        openManageSubscriptions(url)
                    }
                }
            }.show()
        }
    }

    private fun onSnackbarActionClicked(snackbar: Snackbar, view: View) {
        snackbar.dismiss()
    }

    private fun bindDescription(paywall: Paywall) = with(headerDescription) {
        val description = paywall.description
        // A blank but non-null description is hidden yet still loaded into the WebView.
        visibility = if (description != null && !description.isBlank()) View.VISIBLE else View.GONE
        if (description != null) {
            loadHtml(description)
        }
    }

    private fun bindTitle(paywall: Paywall) = with(headerTitle) {
        val title = paywall.title
        visibility =
            if (title != null && !title.isBlank()) View.VISIBLE else View.GONE
        text = title

    }

    private fun onRefreshClicked(view: View) {
        showLoading()
    }

    private fun Throwable.isUserCancelled() : Boolean {
        return this is BillingException &&
                this.code == BillingException.ErrorCode.USER_CANCELED
    }

    private fun openManageSubscriptions(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val activity = requireActivity()
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e("PaywallFragment", "Failed to manage subscriptions", e)
            // The toast replaces the crash that would happen when no app can handle the URL.
            Toast.makeText(activity, StringIds.manageSubscriptionsError, Toast.LENGTH_LONG).show()
        }
    }

    private fun observeResult(paywallContainer: PaywallController) {
        viewModel.paywallLiveData.observe(viewLifecycleOwner) {
            onPaywallResult(paywallContainer, it)
        }
    }

    private fun onPaywallResult(paywallContainer: PaywallController, result: Result<PaywallUiEntity>) {
        val entity = result.getOrNull()
        val e = result.exceptionOrNull()
        if (e == null) {
            // With no exception, the result is expected to hold a value. The assertion throws if
            // it does not.
            entity!!
            paywallContainer.setEntity(entity)
            bindTitle(entity.paywall)
            bindDescription(entity.paywall)
            progressBar.visibility = View.GONE
            errorState.visibility = View.GONE
        } else {
            progressBar.visibility = View.GONE
            errorState.visibility = View.VISIBLE
            // The builder starts empty, so start is 0 and the bold span covers the whole message.
            errorText.text = SpannableStringBuilder().apply {
                val boldStyleSpan = StyleSpan(Typeface.BOLD)
                val start = length
                append(paywallErrorMapper.getErrorMessage(e))
                setSpan(boldStyleSpan, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            Log.e("PaywallFragment", "Load error", e)
        }
    }

    private fun showLoading() {
        // Hides the error text and refresh button while a new load runs. The result observer then
        // hides the progress bar again in both outcomes.
        progressBar.visibility = View.VISIBLE
        errorText.visibility = View.GONE
        refresh.visibility = View.GONE
        viewModel.refresh(subscriptions)
    }

    private fun observePremium() {
        viewModel.isPremiumLiveData.observe(viewLifecycleOwner) {
            onPremiumChanged(it)
        }
    }

    private fun onPremiumChanged(premium: Boolean) {
        // Premium users get no nav icon, and only non-premium users get the back-navigation
        // handler.
        appBar.setNavIconMode(if (premium) AppBarLayout.NavIconMode.NONE else AppBarLayout.NavIconMode.BACK)
        logOut.visibility = if (premium) View.VISIBLE else View.GONE
        // The listeners are set again on every change, but each set replaces the previous one.
        logOut.setOnClickListener {
            onLogOutClicked(it)
        }
        deleteAccount.visibility = if (!premium) View.GONE else View.VISIBLE
        deleteAccount.setOnClickListener {
            onDeleteAccountClicked(it)
        }
        if (!premium) {
            setupToolbar()
        }
        // When premium is true, back presses are swallowed. Otherwise they pass to the activity.
        backPressedCallback.isEnabled = premium
    }

    private fun onLogOutClicked(it: View) {
        val activity = requireActivity()
        logOutAction.logOut(activity) {
            // 0 equals Activity.RESULT_CANCELED. It is set only inside the callback that logOut
            // invokes.
            activity.setResult(0)
            activity.finish()
        }
    }

    private fun onDeleteAccountClicked(it: View) {
        val parentView = requireView().parent
        // The parent view's id is the fragment container, so the delete screen replaces this
        // fragment in place.
        val containerId = (parentView as View).id
        // Disabling the callback lets back presses reach the fragment manager, which pops the
        // delete screen. onResume then restores the premium-based state.
        backPressedCallback.isEnabled = false
        parentFragmentManager
                .beginTransaction()
                .replace(containerId, deleteAccountFragmentProvider.getFragment())
                .addToBackStack(null)
                .commit()
    }

    private fun setupToolbar() {
        appBar.toolBar.setNavigationOnClickListener { view -> onNavigationClicked(view) }
    }

    private fun setupRefreshButton() {
        refresh.setOnClickListener { view -> onRefreshClicked(view) }
    }

    private fun onNavigationClicked(view: View) {
        // Goes through the activity's back handling, so it runs the dispatcher callbacks as well.
        requireActivity().onBackPressed()
    }

    private fun handleEvent(event: PaywallController.Event) {
        when (event) {
            is PaywallController.Event.OpenUrl -> {
                openManageSubscriptions(event.url)
            }
            is PaywallController.Event.Purchase -> {
                viewModel.purchase(requireActivity(), event.plan)
            }
        }
    }

    companion object {
        private const val KEY_ARG_SUBSCRIPTIONS = "KEY_ARG_SUBSCRIPTIONS"

        fun newInstance(subscriptions: Array<String>): PaywallFragment =
            HiltPaywallFragment().apply {
                arguments = bundleOf(
                    KEY_ARG_SUBSCRIPTIONS to subscriptions,
                )
            }
    }

    internal class HiltPaywallFragment : HiltFragmentBase()
}
