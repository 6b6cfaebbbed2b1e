/*
 * Holds one web item and, on openLink, routes its URL to the in-app web view or the deep-link
 * executor, then logs an action-button event and scrolls the feed to the top a second later. bind
 * must run before openLink, because the item is a lateinit field.
 */
package app.wall.immersive

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.platform.DeepLinkHandler as FragmentNavigator
import app.platform.NavigationHandler
import app.util.ViewUtils
import deeplink.DeepLinkNavigationImpl
import java.util.concurrent.TimeUnit
import uk.co.valroro.analytics.AnalyticsEventsFacade
import uk.co.valroro.analytics.FeedType
import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor
import uk.co.valroro.disciple.core.deeplink.DeepLinkRequestType
import uk.co.valroro.feature.webview.WebViewFragment
import uk.co.valroro.lippert.R

class PostElementWebViewHolder(
    view: View,
    private val layoutManager: LinearLayoutManager,
    private val deepLinkExecutor: DeepLinkExecutor,
    private val analyticsEventsFacade: AnalyticsEventsFacade,
    private val navigationHandler: NavigationHandler,
    private val deepLinkArgumentsFactory: DeepLinkArgumentsFactory
) : RecyclerView.ViewHolder(view) {

    private lateinit var postElementWeb: WebItem

    fun openLink() {
        val args =
            deepLinkArgumentsFactory.create((postElementWeb as WebItem).url, postElementWeb.isExternal)
        // HTTP requests open the web view; a null URL becomes an empty string and the third flag
        // is the inverse of notExternal.
        if (args.type == DeepLinkRequestType.HTTP) {
            navigationHandler.openWebView(
                WebViewFragment.Args(
                    postElementWeb.url ?: "",
                    postElementWeb.isExternal,
                    !postElementWeb.notExternal
                )
            )
        } else {
            // Returning here skips both the analytics event and the scroll below.
            val activity: FragmentActivity = ViewUtils.findFragmentActivity(itemView) ?: return
            activity.let {
                val fragment = activity.supportFragmentManager
                    .findFragmentById(R.id.nav_host_fragment)
                // Null when no fragment with the nav host id exists; it is still handed to the
                // navigator.
                val navController = fragment?.let { NavHostFragment.findNavController(it) }
                deepLinkExecutor.execute(
                    DeepLinkNavigationImpl(FragmentNavigator.create(it, navController), NavigationHandler.create(it)),
                    false,
                    args
                )
            }
        }
        analyticsEventsFacade.postFeedActionButton(
            postElementWeb.id,
            FeedType.group,
            postElementWeb.groupName ?: ""
        )
        // Scrolls the list back to its first position after 1000 ms.
        itemView.postDelayed(
            {
                layoutManager.scrollToPosition(0)
            },
            TimeUnit.SECONDS.toMillis(1)
        )
    }

    fun bind(postElementWeb: WebItem) {
        this.postElementWeb = postElementWeb
    }
}
