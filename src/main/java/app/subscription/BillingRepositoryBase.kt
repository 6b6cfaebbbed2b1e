/*
 * Maps the BillingRepository calls onto store hooks that the subclass implements: refresh reloads,
 * release stops, load waits for the connection, and purchase wraps its callback. Products are the
 * backend's ids as found in the store. A purchase is verified by the backend, then the start-up
 * state is fetched again, and only then is completion reported on the main thread.
 */
package app.subscription

import android.app.Activity
import android.widget.Toast
import either.Either
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import app.billingmodel.PurchaseWrapper
import app.billingservice.BillingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import startup.StartupRepository
import timber.log.Timber
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.repository.subscription.model.value.IabProduct
import uk.co.valroro.disciple.core.repository.subscription.model.value.IabPurchase

/**
 * The store's products and purchases, with the backend's part: the products are the ones that the
 * backend offers, and a purchase counts once the backend has verified it. The store's side is the
 * subclass's.
 */
abstract class BillingRepositoryBase(
    private val billingService: BillingService,
    private val appRepository: AppRepository,
    private val startupRepository: StartupRepository
) : BillingRepository {

    /** The products last loaded from the store, in-app ones first. */
    var products: List<IabProduct> = emptyList()
        /**
         * Only loadProducts assigns this, from a background coroutine, and it replaces the whole
         * list at once; a failed load keeps the previous list.
         */
        private set

    abstract fun connect()
    abstract fun stop()
    abstract fun purchase(activity: Activity, product: IabProduct, purchaseCompleteListener: PurchaseListener)
    abstract fun setConnectionListener(connectedListener: () -> Unit)
    abstract fun reloadProducts()
    abstract suspend fun consumePurchase(purchaseToken: String)
    abstract fun queryInAppPurchases(): List<IabPurchase>
    abstract fun querySubscriptionPurchases(): List<IabPurchase>
    abstract fun notifyPurchaseCompleted(purchase: IabPurchase?)
    abstract fun notifyPurchaseError(sku: String?, errorMessage: String)
    abstract fun notifyPurchaseInProgress(sku: String?)
    abstract suspend fun onProductSelected(product: IabProduct)
    abstract suspend fun queryInAppProducts(skus: Array<String>?): List<IabProduct>
    abstract suspend fun querySubscriptionProducts(skus: Array<String>?): List<IabProduct>

    /** Asks the store about the products that the backend offers. */
    fun loadProducts() {
        // Runs in GlobalScope, so the work is tied to no screen and this call returns before the
        // products are set.
        GlobalScope.launch {
            try {
                // The blocking Rx call runs on the IO dispatcher, and the same ids go to both the
                // in-app and the subscription query.
                val ids = withContext(Dispatchers.IO) { billingService.productIds().blockingGet() }.toTypedArray()
                products = queryInAppProducts(ids) + querySubscriptionProducts(ids)
            } catch (e: Exception) {
                Timber.w(e, "The products could not be loaded")
            }
        }
    }

    /** Has the backend verify a purchase; it is then complete, and the start-up state is loaded again. */
    suspend fun sendPurchaseToBackend(purchase: PurchaseWrapper) {
        try {
            withContext(Dispatchers.IO) {
                // Verification must finish before the start-up state is fetched again, so the
                // reloaded state can include the purchase; blockingFirst waits for the first
                // emission.
                billingService.verifyPurchase(purchase.purchase).blockingAwait()
                startupRepository.getStartup().blockingFirst()
            }
            // Listeners are told on the main thread. Any exception from verifying or reloading
            // skips completion and reports the product id with its message, or an empty message
            // when there is none.
            withContext(Dispatchers.Main) { notifyPurchaseCompleted(purchase) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { notifyPurchaseError(purchase.productId, e.message.orEmpty()) }
        }
    }

    override fun refresh() = reloadProducts()

    override fun release() = stop()

    override fun load(onReady: () -> Unit) = setConnectionListener(onReady)

    /**
     * Only in-app products are queried, not subscriptions. A name the store does not return, say
     * plan_x, gives Left with "plan_x can't be bought here"; a thrown exception gives Left
     * wrapping it.
     */
    override suspend fun getProduct(productName: String): Either<BasicError, IabProduct> = try {
        queryInAppProducts(arrayOf(productName)).firstOrNull()?.let { Either.Right(it) }
            ?: Either.Left(BasicError(errorMessage = "$productName can't be bought here"))
    } catch (e: Exception) {
        Either.Left(BasicError(e))
    }

    /**
     * Progress is ignored, completion calls onComplete, and a failure shows its message as a long
     * toast over the activity.
     */
    override fun purchase(activity: Activity, product: IabProduct, onComplete: () -> Unit) =
        purchase(activity, product, object : PurchaseListener {
            override fun onPurchaseInProgress(sku: String) = Unit
            override fun onPurchaseCompleted(purchase: IabPurchase) = onComplete()
            override fun onPurchaseFailed(sku: String, errorMessage: String) =
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
        })
}
