/*
 * Hosts the paywall fragment and turns purchase progress from the view model into an activity
 * result. PurchaseResultContract launches the EntryPoint subclass with the requested subscription
 * ids as a string array, then reads back a token, an error message or a cancellation. On failure
 * it sets RESULT_OK with an error message. GOOGLE_PURCHASED shows a non-cancelable progress
 * dialog, and GOOGLE_ACKNOWLEDGED shows a dialog that finishes with the purchase token. The
 * companion keys link the extras written here to those read by the contract.
 */
package uk.co.valroro.feature.paywall.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.bold
import billing.PurchaseItem
import dagger.hilt.android.AndroidEntryPoint
import common.resources.showDialog
import calligraphy.wrapCalligraphy
import javax.inject.Inject
import javax.inject.Provider
import ui.wrapContext as wrapLocale
import paywall.PaywallFragment
import paywall.PaywallNavigator
import paywall.PurchaseProgressDialog
import paywall.PaywallViewModel
import paywall.factory
import resources.R

internal abstract class PaywallActivity : AppCompatActivity() {
    @Inject
    lateinit var paywallViewModelProvider: Provider<PaywallViewModel>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paywall)

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            val productsId = intent.getStringArrayExtra(KEY_ARG_SUBSCRIPTIONS)
            val paywallFragment = PaywallFragment.newInstance(productsId)
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, paywallFragment)
                .commit()
        }

        // The factory comes from the injected provider, and the view model is created lazily on
        // first access just below.
        val viewModel by viewModels<PaywallViewModel> { paywallViewModelProvider.factory() }
        viewModel.purchaseCompletedLiveData.observe(this) {
            // This sets RESULT_CANCELED without finishing, and any later setResult call replaces
            // it.
            setResult(Activity.RESULT_CANCELED)
        }
        viewModel.purchaseResultLiveData.observe(this) { result ->
            result.fold(onSuccess = { purchaseItem ->
                when (purchaseItem.stage) {
                    PurchaseItem.PurchaseStage.GOOGLE_PURCHASED -> {
                        PurchaseProgressDialog.ActivityHost().apply {
                            isCancelable = false
                        }.show(supportFragmentManager, null)
                    }
                    PurchaseItem.PurchaseStage.GOOGLE_ACKNOWLEDGED -> {
                        val purchaseToken = purchaseItem.purchase.purchaseToken
                        showAcknowledgementDialog(purchaseToken, purchaseItem.product.name)
                    }
                    else -> Unit
                }
            }, onFailure = { error ->
                val data = Intent().apply {
                    // The contract turns RESULT_OK with a non-blank message and no usable token
                    // into PurchaseError.
                    putExtra(KEY_ERROR_MESSAGE, error.message)
                }
                setResult(Activity.RESULT_OK, data)
            })
        }
    }

    private fun finishWithToken(purchaseToken: String) {
        val data = Intent().apply {
            putExtra(KEY_PURCHASE_TOKEN, purchaseToken)
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun showAcknowledgementDialog(purchaseToken: String, productName: String) {
        showDialog {
            val message = SpannableStringBuilder().bold {
                append(getString(R.string.purchase_acknowledged_message, productName))
            }
            it.setMessage(message)
            it.setTitle(getString(R.string.purchase_acknowledged_title))
            it.setPositiveText(getString(R.string.purchase_acknowledged_button))
            it.setPositiveClickListener { finishWithToken(purchaseToken) }
            // finishWithToken runs both when the dialog is shown and when its positive button is
            // pressed.
            it.setShowListener { finishWithToken(purchaseToken) }
        }.show()
    }

    override fun attachBaseContext(newBase: Context) {
        // The calligraphy wrap is applied first, and the locale wrap is applied to its result.
        super.attachBaseContext(wrapLocale(newBase.wrapCalligraphy()))
    }

    internal class PurchaseResultContract :
        ActivityResultContract<Set<String>, PaywallNavigator.PurchaseResult>() {

        /**
         * The set becomes an array because onCreate reads this extra with getStringArrayExtra.
         */
        override fun createIntent(context: Context, input: Set<String>): Intent =
            Intent(context, EntryPoint::class.java).apply {
                val subscription = input.toTypedArray()
                putExtra(KEY_ARG_SUBSCRIPTIONS, subscription)
            }

        /**
         * With RESULT_OK, a non-blank token wins even if an error message is present; a blank
         * token with the message "x" gives PurchaseError("x"); if neither is usable, error()
         * throws IllegalStateException. Any other result code gives PurchaseCancelled.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): PaywallNavigator.PurchaseResult {
            if (resultCode == Activity.RESULT_OK) {
                val success = intent?.getStringExtra(KEY_PURCHASE_TOKEN)
                    ?.takeIf { purchaseToken ->
                        purchaseToken.isNotBlank()
                    }
                    ?.let { purchaseToken -> PaywallNavigator.PurchaseResult.PurchaseSuccess(purchaseToken) }
                val failure = intent?.getStringExtra(KEY_ERROR_MESSAGE)
                    ?.takeIf { errorMessage ->
                        errorMessage.isNotBlank()
                    }
                    ?.let { errorMessage -> PaywallNavigator.PurchaseResult.PurchaseError(errorMessage) }
                return success
                    ?: failure
                    ?: error("Completed purchase should has either token or an error")
            } else {
                return PaywallNavigator.PurchaseResult.PurchaseCancelled
            }
        }
    }

    /**
     * This is the concrete activity the contract launches, since PaywallActivity is abstract, and
     * its annotation is what has Hilt inject paywallViewModelProvider.
     */
    @AndroidEntryPoint(PaywallActivity::class)
    internal class EntryPoint : Hilt_PaywallActivity_EntryPoint()

    companion object {
        const val KEY_ARG_SUBSCRIPTIONS = "KEY_ARG_SUBSCRIPTIONS"
        const val KEY_PURCHASE_TOKEN = "PURCHASE_TOKEN"
        const val KEY_ERROR_MESSAGE = "ERROR_MESSAGE"
    }
}
