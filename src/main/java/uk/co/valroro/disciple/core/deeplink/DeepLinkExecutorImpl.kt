package uk.co.valroro.disciple.core.deeplink

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import members.MembersService
import posts.PostsService
import uk.co.valroro.disciple.core.repository.analytics.AnalyticsRepository
import uk.co.valroro.feature.webview.WebViewFragment
import uk.co.valroro.feature.onboarding.ui.OnBoardingNavigation

/**
 * Follows a deep link by its type: a live stream, the messages (a conversation, by the id after
 * "/messages/"), the friends, or a web address (in the app's web view when the link asks for it).
 * Each link followed is counted in the analytics.
 */
class DeepLinkExecutorImpl(
    private val versionCode: Int,
    private val postsService: PostsService,
    private val membersService: MembersService,
    private val analyticsRepository: AnalyticsRepository,
    private val deepLinkArgumentsFactory: DeepLinkArgumentsFactory,
    private val onBoardingNavigation: OnBoardingNavigation,
    private val owner: LifecycleOwner
) : DeepLinkExecutor {

    override fun execute(navigation: DeepLinkNavigation, requestExecutor: Boolean, arguments: DeepLinkArguments) {
        val link = arguments.link
        analyticsRepository.trackDeepLink(link, arguments.type.name)
        val id = link?.let { Uri.parse(it).pathSegments.getOrNull(1) }
        when (arguments.type) {
            DeepLinkRequestType.LIVE -> navigation.deepLinkHandler().openLive(false, id)
            DeepLinkRequestType.MESSAGES -> navigation.deepLinkHandler().openMessages(id)
            DeepLinkRequestType.FRIENDS -> navigation.deepLinkHandler().openFriends()
            DeepLinkRequestType.HTTP ->
                if (arguments.inAppWebView) navigation.navigationHandler().openWebView(WebViewFragment.Args(link!!))
                else navigation.navigationHandler().openUrl(link!!)
            DeepLinkRequestType.UNKNOWN -> Unit
        }
    }
}
