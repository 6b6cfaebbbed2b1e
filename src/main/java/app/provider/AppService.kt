package app.provider

import android.os.Bundle
import java.math.BigDecimal
import java.util.Currency

/** The app-events logger of the marketing analytics (Facebook's). */
interface AppService {
    fun logPurchase(price: BigDecimal?, currency: Currency?, parameters: Bundle)

    fun logEvent(name: String)

    /** Sends what has been logged. */
    fun flush()
}
