/*
 * Builds a LiveStreamNavigation for a fragment by looking up its dependencies from the application
 * context, getting a LiveStreamViewModel through a factory, and registering the navigation as a
 * lifecycle observer before returning it.
 */
package app.livestream

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.ext.ViewModelFactory
import di.EntryPointLookup
import uk.co.valroro.domain.livechat.LiveStreamNavigation

fun Fragment.createLiveStreamNavigation(): LiveStreamNavigation {
    val dependencies = EntryPointLookup.get(requireContext().applicationContext, LiveStreamNavigation.NavigationDependencies::class.java)
    val liveStreamViewModelProvider = dependencies.viewModelProvider
    val getStreamNetwork = dependencies.network

    // Scoped to this fragment, so repeated calls in one fragment get the same view model, and the
    // provider's get runs only when it is first created.
    val streamViewModel = ViewModelProvider(this, ViewModelFactory(liveStreamViewModelProvider::get))
        .get(LiveStreamNavigation.LiveStreamViewModel::class.java)

    val livestreamNavigation = LiveStreamNavigation(this, streamViewModel, getStreamNetwork)

    // From here on the navigation receives the fragment's lifecycle events.
    lifecycle.addObserver(livestreamNavigation)

    return livestreamNavigation
}
