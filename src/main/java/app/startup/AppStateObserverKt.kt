/*
 * Attaches an AppStateViewObserver to this activity's lifecycle. It gets its dependencies from the
 * Hilt entry point on the application context and uses a PremiumViewModel scoped to this activity.
 */
package app.startup

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.ext.ViewModelFactory
import dagger.hilt.EntryPoints
import uk.co.valroro.activity.AppStateViewObserver

fun FragmentActivity.observeAppState() {
    EntryPoints.get(applicationContext, AppStateViewObserver.Dependencies::class.java)
        .run {
            AppStateViewObserver(
                this@observeAppState,
                ViewModelProvider(this@observeAppState, ViewModelFactory(getAppStateViewModelProvider()::get)).get(PremiumViewModel::class.java),
                getPaywallNavigationFactory()
            )
        }
        .let(lifecycle::addObserver)
}
