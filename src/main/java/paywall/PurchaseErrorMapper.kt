/*
 * Turns a purchase failure into text for the user. Billing exceptions map by their error code;
 * other throwables map by type. Anything unmatched falls back to the fatal billing error string.
 */
package paywall

import android.app.Application
import androidx.annotation.StringRes
import retrofit2.HttpException
import billing.BillingException
import app.paywall.StringIds
import java.io.IOException
import java.net.SocketTimeoutException

class PurchaseErrorMapper(private val application: Application) {

    fun getErrorMessage(throwable: Throwable): CharSequence =
            (if (throwable is BillingException) {
                toMessage(throwable)
            } else {
                // SocketTimeoutException is an IOException, so it must be checked before
                // IOException or it would show the no-internet text. An HttpException puts its
                // status code, for example 404, into the ERROR_WITH_CODE string.
                when (throwable) {
                    is SocketTimeoutException -> application.getString(StringIds.CONNECTION_TIMEOUT)
                    is HttpException -> application.getString(StringIds.ERROR_WITH_CODE, throwable.code())
                    is IOException -> application.noInternetText()
                    else -> null
                }
            } ?: application.getString(StringIds.BILLING_ERROR_FATAL))

    internal fun toMessage(exception: BillingException): CharSequence {
        // The when has no else branch, so it must cover every error code; a new code fails
        // compilation here until it is mapped.
        @StringRes val messageId = when (exception.code) {
            BillingException.ErrorCode.BILLING_UNAVAILABLE,
            BillingException.ErrorCode.FEATURE_NOT_SUPPORTED,
            BillingException.ErrorCode.SERVICE_UNAVAILABLE -> StringIds.BILLING_UNAVAILABLE
            BillingException.ErrorCode.DEVELOPER_ERROR -> StringIds.DEVELOPER_ERROR
            BillingException.ErrorCode.FATAL -> StringIds.BILLING_ERROR_FATAL
            BillingException.ErrorCode.ITEM_ALREADY_OWNED -> StringIds.ITEM_ALREADY_OWNED
            BillingException.ErrorCode.ITEM_NOT_OWNED -> StringIds.ITEM_NOT_OWNED
            BillingException.ErrorCode.ITEM_UNAVAILABLE -> StringIds.ITEM_UNAVAILABLE
            BillingException.ErrorCode.USER_CANCELED -> StringIds.USER_CANCELED
        }
        return application.getString(messageId)
    }

}
