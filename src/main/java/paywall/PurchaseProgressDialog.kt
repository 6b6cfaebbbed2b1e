/*
 * Shows a progress dialog that follows the purchase stages published by the PaywallViewModel it
 * shares with the host activity. Each successful stage sets the status text and moves the bar to
 * 50, 75 or 100. Reaching the acknowledged stage starts a 200 ms Rx timer that then dismisses the
 * dialog, and a failure in that timer goes to dismissFailureLogger. A failed result dismisses the
 * dialog at once. The pending timer is kept in a field and disposed when the view is destroyed.
 */
package paywall

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.fragment.app.DialogFragment
import app.paywall.LayoutIds
import app.paywall.StringIds
import app.paywall.ViewIds
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.Single
import javax.inject.Inject
import javax.inject.Provider
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import billing.PurchaseItem
import java.util.concurrent.TimeUnit

internal abstract class PurchaseProgressDialog: DialogFragment() {


    /**
     * Holds disposable to schedule dialog dismiss when the purchase is completed.
     */
    private var disposable: Disposable = Disposables.disposed()

    /**
     * Holds a provider of PaywallViewModel.
     */
    @Inject
    lateinit var paywallViewModelProvider: Provider<PaywallViewModel>


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.dialog_purchase_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireNotNull throws IllegalArgumentException here if the inflated layout lacks either
        // view, so the observer below can use both without null checks.
        val status = requireNotNull(view.findViewById<TextView>(ViewIds.status))
        val progressBar = requireNotNull(view.findViewById<ProgressBar>(ViewIds.progress_bar))

        // Shared with the host activity
        val paywallViewModel by requireActivity().viewModels<PaywallViewModel> {
            // The factory is used only when the activity has no PaywallViewModel yet.
            paywallViewModelProvider.factory()
        }

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so
        // the captured status and progressBar are only updated while they are on screen.
        paywallViewModel.purchaseResultLiveData.observe(viewLifecycleOwner) { result ->
            result.getOrNull().let { item ->
                if (result.isSuccess) {
                    // Stages not listed below fall to the empty else branch and leave the text and
                    // progress as they were.
                    when (item!!.stage) {
                        PurchaseItem.PurchaseStage.GOOGLE_PURCHASED -> {
                            status.setText(StringIds.purchase_status_purchased)
                            // The second argument animates the bar from its current value, for
                            // example from 0 to 50 on the first purchased stage.
                            progressBar.setProgress(50, true)
                        }
                        PurchaseItem.PurchaseStage.API_VERIFIED -> {
                            status.setText(StringIds.purchase_status_verified)
                            progressBar.setProgress(75, true)
                        }
                        PurchaseItem.PurchaseStage.GOOGLE_ACKNOWLEDGED -> {
                            status.setText(StringIds.purchase_status_acknowledged)
                            progressBar.setProgress(100, true)
                            // Only the acknowledged stage ends the flow; the earlier stages keep
                            // the dialog open.
                            scheduleDismiss()
                        }
                        else -> {}
                    }
                } else {
                    // The dismiss allows state loss, so it still proceeds when a failure arrives
                    // after the host's state has been saved.
                    this.dismissAllowingStateLoss()
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // This blocks only cancelling by an outside touch; other cancel paths keep the
        // DialogFragment defaults.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * Dismisses the dialog after a short delay.
     */
    fun scheduleDismiss() {
        val millis = 200L
        // Keeping the subscription in the field lets onDestroyView dispose the timer if the view
        // goes away before the 200 ms have passed.
        disposable = Single.timer(millis, TimeUnit.MILLISECONDS)
            .subscribeBy(dismissFailureLogger) {
                dismissAllowingStateLoss()
            }
    }

    override fun onDestroyView() {
        // Stops a pending timer before super.onDestroyView(). The initial value is already disposed, so this
        // also runs when no timer was scheduled.
        disposable.dispose()
        super.onDestroyView()
    }

    /**
     * Activity host dialog.
     */
    class ActivityHost: HiltSupportFragmentBase()

}
