package uk.co.valroro.feature.paywall.data.verify

import od.b_2
import billing2.VerifyRequest
import vg.a_2
import vg.o_2

internal interface PurchasesApi {
    /**
     * Android-specific purchases path; the VerifyRequest is the only argument.
     */
    @o_2("/api/v1/purchases/android")
    fun verify(
        @a_2 request: VerifyRequest,
    ): b_2
}
