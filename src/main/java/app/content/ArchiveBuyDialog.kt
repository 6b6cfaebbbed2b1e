/*
 * Shows an archive product's price and lets the user buy it. newInstance stores the product name
 * in the fragment arguments. onStart creates and loads a billing repository and fetches the
 * product off the main thread. Back on the main thread, fold sends an error to BuyErrorCallback or
 * the product to bindProduct, which prices the buy button, hooks the purchase to it and reveals
 * the content.
 */
package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import app.billing2.BillingRepositoryFactory
import app.subscription.BillingRepository
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.paywall.ViewIds
import androidx.fragment.app.DialogFragment
import dagger.hilt.android.AndroidEntryPoint
import uk.co.valroro.disciple.core.repository.subscription.model.value.IabProduct
import uk.co.valroro.lippert.R
import uk.co.valroro.theme.widget.button.DButton
import ui.bind

/**
 * Dialog that allows to buy an archive product
 */
@AndroidEntryPoint(DialogFragment::class)
class ArchiveBuyDialog : Hilt_ArchiveBuyDialog() {

    @Inject
    lateinit var billingRepositoryFactory: BillingRepositoryFactory
    /**
     * Assigned only in onStart and released in onDestroyView; since it is lateinit, reading it
     * before onStart has run throws.
     */
    lateinit var billingRepository: BillingRepository
    /**
     * Null means a finished purchase notifies no one.
     */
    var purchaseListener: PurchaseListener? = null

    /** [listener] runs once the item is bought. */
    fun setPurchaseListener(listener: () -> Unit) {
        purchaseListener = PurchaseListener(listener)
    }

    /**
     * Read from the arguments on every access. A missing name throws IllegalArgumentException, and
     * a dialog built without arguments fails in requireArguments.
     */
    private val productName: String
        get() = requireArguments().getString(ARG_ARCHIVE_PRODUCT_NAME)
                ?: throw IllegalArgumentException("Make sure to pass $ARG_ARCHIVE_PRODUCT_NAME arg")

    companion object {

        private const val ARG_ARCHIVE_PRODUCT_NAME = "ARG_ARCHIVE_PRODUCT_NAME"

        /**
         * Instantiate new ArchiveBuyDialog
         *
         * @param productName archive product name
         * @return the new instance of ArchiveBuyDialog
         */
        fun newInstance(productName: String): ArchiveBuyDialog {
            // Passing the name through arguments rather than a constructor lets the fragment
            // framework restore it when it recreates the dialog.
            val productInfoFragment = ArchiveBuyDialog()
            val bundle = Bundle()
            bundle.putString(ARG_ARCHIVE_PRODUCT_NAME, productName)
            productInfoFragment.arguments = bundle

            return productInfoFragment
        }
    }

    override fun onStart() {
        super.onStart()

        billingRepository = billingRepositoryFactory.create()
        billingRepository.load {
            // GlobalScope.launch runs getProduct on the default dispatcher, outside the dialog's
            // lifecycle.
            GlobalScope.launch {
                val product = billingRepository.getProduct(productName)
                withContext(Dispatchers.Main) {
                    product.fold(BuyErrorCallback(this@ArchiveBuyDialog), ::bindProduct)
                }
            }
        }
    }

    override fun onDestroyView() {
        billingRepository.release()
        super.onDestroyView()
    }

    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        layoutInflater.inflate(R.layout.archive_buy_dialog, container)

    private fun bindProduct(product: IabProduct) {
        val purchaseButton: Button? = view?.findViewById<DButton>(ViewIds.buyButton)
        purchaseButton?.text = getString(R.string.buy_iap_product, product.price)
        view?.findViewById<DButton>(ViewIds.buyButton)?.bind {
            billingRepository.purchase(requireActivity(), product) { purchaseListener?.onComplete() }
        }

        // The progress bar stays visible until a product is bound; the error path leaves it shown.
        val progressBar: ProgressBar? = view?.findViewById(ViewIds.progressBar)
        progressBar?.visibility = View.GONE
        val contentLayout: LinearLayout? = view?.findViewById(ViewIds.contentLayout)
        contentLayout?.visibility = View.VISIBLE
    }

    /**
     * A fun interface, so setPurchaseListener can wrap a plain lambda.
     */
    fun interface PurchaseListener {
        fun onComplete()
    }
}
