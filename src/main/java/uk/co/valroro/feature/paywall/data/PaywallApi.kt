package uk.co.valroro.feature.paywall.data

import od.u_2
import paywallmodel.PaywallDto
import vg.f_2

/**
 * Internal to the paywall feature; one call returns a single PaywallDto.
 */
internal interface PaywallApi {
    @f_2("/api/v2/paywall")
    fun getPaywall(): u_2<PaywallDto>
}
