/*
 * Builds the delete-account screen. DeleteAccountPageFactory turns a paywall into a page that says
 * whether a plan is held and where to manage it. The fragment shows that page, sends the delete
 * request and logs the member out on success. onViewCreated wires every observer and click first,
 * then asks the view model to load the paywall. The fragment is abstract; PageProvider hands out
 * its Hilt EntryPoint subclass.
 */
package uk.co.valroro.feature.settings.account.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.navigation.DeleteAccountPage
import app.navigation.DeleteAccountViewModel
import billing.LogOutAction
import dagger.hilt.android.AndroidEntryPoint
import events.observeEvent
import javax.inject.Inject
import javax.inject.Provider
import paywall.DeleteAccountFragmentProvider
import paywall.Paywall
import uk.co.valroro.lippert.R

/** Makes the delete-account page from the paywall: a plan still held must be cancelled in the store. */
class DeleteAccountPageFactory @Inject constructor() {
    fun create(paywall: Paywall): DeleteAccountPage =
        DeleteAccountPage(hasSubscription = paywall.currentPlan != null, manageUrl = paywall.currentPlan?.manageUrl)
}

/** Where the member deletes the account; once deleted, the member is logged out. */
abstract class DeleteAccountFragment : Fragment(R.layout.fragment_delete_account) {
    @Inject lateinit var viewModelProvider: Provider<DeleteAccountViewModel>
    @Inject lateinit var logOutAction: LogOutAction

    private val viewModel by lazy {
        ViewModelProvider(this, DeleteAccountViewModel.factory(viewModelProvider))[DeleteAccountViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val subscription = view.findViewById<TextView>(R.id.delete_account_subscription)
        val manage = view.findViewById<Button>(R.id.delete_account_manage)
        val delete = view.findViewById<Button>(R.id.delete_account_button)
        val progress = view.findViewById<ProgressBar>(R.id.delete_account_progress)
        val error = view.findViewById<TextView>(R.id.delete_account_error)

        viewModel.paywallData.observe(viewLifecycleOwner) { result ->
            val page = result.getOrNull()
            subscription.isVisible = page?.hasSubscription == true
            // The manage button is shown only when there is both a plan and a URL to manage it.
            manage.isVisible = page?.manageUrl != null && page.hasSubscription
            // A failed load yields a null page, so the notice and the button hide and a click does
            // nothing.
            manage.setOnClickListener { page?.manageUrl?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }
        }
        // The progress is hidden on either result. On failure, delete is re-enabled and the error
        // shown so the member can try again. On success, the member is logged out and the activity
        // finished once log-out completes.
        viewModel.accountStateData.observeEvent(viewLifecycleOwner) { result ->
            progress.isVisible = false
            result.onSuccess {
                val activity = requireActivity()
                // The activity is captured before logOut so that the callback finishes that same
                // activity.
                logOutAction.logOut(activity) { activity.finish() }
            }.onFailure {
                delete.isEnabled = true
                error.isVisible = true
            }
        }
        delete.setOnClickListener {
            // The button stays disabled until a result arrives, and is re-enabled only on failure,
            // so repeated taps send no second request.
            delete.isEnabled = false
            error.isVisible = false
            progress.isVisible = true
            // This screen always asks to keep follower content.
            viewModel.deleteAccount(deleteFollowerContent = false)
        }
        viewModel.loadPaywall()
    }

    @AndroidEntryPoint(DeleteAccountFragment::class)
    class EntryPoint : Hilt_DeleteAccountFragment_EntryPoint()

    class PageProvider @Inject constructor() : DeleteAccountFragmentProvider {
        override fun getFragment(): Fragment = EntryPoint()
    }
}
