package onboarding

import android.content.Context
import m1.f_2
import p1.n_2

interface PlayerFactory {
    /**
     * The defaults leave the data source factory unchanged and the builder unconfigured.
     */
    fun createPlayer(
        context: Context,
        onDataSourceFactory: (f_2.a_2) -> f_2.a_2 = IdentityDataSourceFactory,
        configure: (n_2.b_2) -> Unit = NoOpConfigure,
    ): n_2
}
