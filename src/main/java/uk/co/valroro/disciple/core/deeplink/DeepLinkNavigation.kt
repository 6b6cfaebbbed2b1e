package uk.co.valroro.disciple.core.deeplink

import uk.co.valroro.feature.webview.WebViewFragment

/** The two ways that a deep link is followed: inside the home shell, and to the app's other screens. */
interface DeepLinkNavigation {
    fun deepLinkHandler(): IDeepLinkHandler

    fun navigationHandler(): INavigationHandler
}

/** The home shell's screens that a deep link opens. */
interface IDeepLinkHandler {
    fun openLive(isArtist: Boolean, streamId: String?)

    fun openMessages(conversationId: String?)

    fun openFriends()
}

/** The app's screens outside the home shell that a deep link opens. */
interface INavigationHandler {
    /** A web address, in the browser. */
    fun openUrl(url: String)

    /** A web address, in the app's web view. */
    fun openWebView(args: WebViewFragment.Args)
}
