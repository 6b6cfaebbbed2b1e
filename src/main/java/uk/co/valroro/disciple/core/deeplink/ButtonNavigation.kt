/*
 * Routes a button's URL by scheme: web and mail links, phone numbers and anything else treated as
 * an in-app deep link. getUriType picks the case, and navigate then runs the fragment-scoped
 * DeepLinkExecutor, starts a mail or dial intent, or opens a web view or external link. All work
 * uses the host fragment's activity, so navigate must be called while the fragment is attached.
 */
package uk.co.valroro.disciple.core.deeplink

import javax.inject.Inject

import android.content.Intent
import android.net.MailTo
import android.net.Uri
import androidx.fragment.app.Fragment
import app.ext.findNavController2
import app.platform.DeepLinkHandler
import app.platform.NavigationHandler
import deeplink.DeepLinkNavigationImpl
import url.LinkOpenFeedback
import url.UrlNavAction
import uk.co.valroro.feature.webview.WebViewFragment

class ButtonNavigation @Inject constructor(
    private val fragment: Fragment,
    private val navigationHandler: NavigationHandler,
    @DeepLinkExecutor.FragmentScoped private val deepLinkExecutor: DeepLinkExecutor,
    private val deepLinkArgumentsFactory: DeepLinkArgumentsFactory,
    private val urlNavAction: UrlNavAction
) {

    fun navigate(url: String, inAppWebView: Boolean = false) {
        val currentActivity = fragment.requireActivity()
        val type = getUriType(url)
        when (type) {
            UriType.deeplink -> {
                val deepLinkArguments: DeepLinkArguments =
                    deepLinkArgumentsFactory.create(url, inAppWebView)
                // Built on each call from the activity's current nav controller, so it always
                // matches the back stack as it is now.
                val deeplinkNavigation = DeepLinkNavigationImpl(DeepLinkHandler.create(currentActivity, currentActivity.findNavController2()), navigationHandler)
                deepLinkExecutor.execute(deeplinkNavigation, false, deepLinkArguments)
            }
            UriType.mail -> {
                url.let {
                    // MailTo.isMailTo checks its own prefix, so a URL classified as mail but
                    // rejected here opens nothing.
                    if (MailTo.isMailTo(it)) {
                        val mailTo = MailTo.parse(it)
                        val mailSubject = ""
                        val mailUri = "mailto:${mailTo.to}?body=${Uri.encode(mailSubject)}"
                        val send = Intent(Intent.ACTION_SENDTO, Uri.parse(mailUri))
                        currentActivity.startActivity(
                            Intent.createChooser(
                                send,
                                ""
                            )
                        )
                    }
                }
            }
            UriType.tel -> {
                currentActivity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
            }
            UriType.web -> {
                if (inAppWebView) {
                    // This branch runs only when inAppWebView is true, so the second argument is
                    // always false.
                    val args = WebViewFragment.Args(
                        url,
                        !inAppWebView
                    )
                    navigationHandler.openWebView(args)
                } else {
                    LinkOpenFeedback.showOpenResult(urlNavAction.navigate(url), currentActivity)
                }
            }
        }
    }

    /**
     * Prefixes are compared ignoring case.
     */
    private fun getUriType(uri: String?): UriType {
        val isHttp: Boolean
        val isHttps: Boolean
        val isMail: Boolean
        val isTel: Boolean
        if (uri != null) {
            isHttp = uri.startsWith("http:", true)
            isHttps = uri.startsWith("https:", true)
            isMail = uri.startsWith("mailto:", true)
            isTel = uri.startsWith("tel:", true)
        } else {
            // A missing uri is treated as a web link
            isHttp = true
            isHttps = false
            isMail = false
            isTel = false
        }

        // Order matters only for null, which sets isHttp and so yields web; otherwise the prefixes
        // are mutually exclusive and anything unmatched is a deep link.
        return when {
            isHttp || isHttps -> UriType.web
            isMail -> UriType.mail
            isTel -> UriType.tel
            else -> UriType.deeplink
        }
    }

    enum class UriType {
        web,
        tel,
        mail,
        deeplink
    }
}
