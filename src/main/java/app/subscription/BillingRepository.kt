package app.subscription

import android.app.Activity
import either.Either
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.repository.subscription.model.value.IabProduct

/** The store as a home screen uses it: refreshed when the start-up state comes, released with the screen. */
interface BillingRepository {
    fun refresh()

    fun release()

    /** Runs [onReady] once the store is connected. */
    fun load(onReady: () -> Unit)

    /** The store's single item [productName], or why it can't be had. */
    suspend fun getProduct(productName: String): Either<BasicError, IabProduct>

    /** Buys [product]: [onComplete] once the backend has it; a failure is told to the member. */
    fun purchase(activity: Activity, product: IabProduct, onComplete: () -> Unit)
}
