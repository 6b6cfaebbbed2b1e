package uk.co.valroro.feature.paywall.data.config

import configmodel.ConfigurationDto
import od.u_2
import vg.f_2

/**
 * Declared public, unlike PaywallApi and PurchasesApi in this feature.
 */
interface ConfigApi {
    @f_2("/api/v1/configuration")
    fun configuration(): u_2<ConfigurationDto>
}
