package onboarding

import android.content.Context
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import m1.f_2
import p1.n_2

class DefaultPlayerFactory : PlayerFactory {
    override fun createPlayer(
        context: Context,
        onDataSourceFactory: (f_2.a_2) -> f_2.a_2,
        configure: (n_2.b_2) -> Unit,
    ): n_2 {
        val builder = n_2.b_2(context).apply {
            // The caller's wrapper gets the cookie-enabled factory and may return a replacement.
            l(y1.q_2(context).l(onDataSourceFactory(createDataSourceFactory(context))))
        }

        // Runs after the defaults above, so the caller can override them before building.
        configure(builder)
        val player = builder.f()

        return player
    }

    /**
     * Each call installs a new default cookie handler, dropping cookies held by the previous one.
     */
    fun createDataSourceFactory(context: Context): f_2.a_2 {
        // Installs a process-wide cookie handler so HTTP requests keep cookies set by the origin server.
        CookieManager().also {
            it.cookiePolicy = CookiePolicy.ACCEPT_ORIGINAL_SERVER
            CookieHandler.setDefault(it)
        }

        val httpDataSourceFactory = m1.l_2.b_2()

        return m1.k_2.a_2(context, httpDataSourceFactory)
    }
}
