// Stand-in for Facebook's app-events logger, the marketing analytics that AppService stands for:
// an outside service that is not rebuilt. It keeps what is logged in memory and in the log, and
// sends nothing.
package app.provider

import android.os.Bundle
import android.util.Log
import java.math.BigDecimal
import java.util.Currency

class FacebookAppEvents : AppService {
    /** What has been logged since the last flush. */
    val pending = mutableListOf<String>()

    override fun logPurchase(price: BigDecimal?, currency: Currency?, parameters: Bundle) {
        pending += "purchase $price ${currency?.currencyCode}"
    }

    override fun logEvent(name: String) {
        pending += name
    }

    override fun flush() {
        pending.forEach { Log.d("FacebookAppEvents", it) }
        pending.clear()
    }
}
