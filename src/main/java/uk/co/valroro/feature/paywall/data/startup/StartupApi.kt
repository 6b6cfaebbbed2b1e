package uk.co.valroro.feature.paywall.data.startup

import od.u_2
import startupmodel.StartupDto
import vg.f_2

/**
 * Public like ConfigApi; returns a single StartupDto from the startup path.
 */
interface StartupApi {
    @f_2("/api/v1/startup")
    fun getStartup(): u_2<StartupDto>
}
