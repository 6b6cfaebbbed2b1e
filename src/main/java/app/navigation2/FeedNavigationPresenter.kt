/*
 * Routes actions raised in the feed's wall widgets to screens, share sheets, deep links and
 * external links. observeNavigation binds thirteen of WallWidgetController's streams through
 * subscribe in the VIEW scope, with messagePipe as observer, and one more stream through observe
 * on lifecycleOwner. Each handler turns the emitted value into a call on the activity's
 * NavigationHandler, ButtonNavigation, PostOnWallNavigation, ShareBuilder or the deep-link
 * executor. refreshViews, also reached through detach, undoes both kinds of binding, so attach and
 * detach are meant to be paired. lastItemId is state shared by the like, edit and video handlers.
 */
package app.navigation2

import android.app.Activity
import android.content.res.Resources
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import app.account.AccountRepository
import app.button.ButtonData
import app.comment.view.WallWidgetController
import app.comment.view.WallWidgetVM
import app.comments.CommentOrigin
import app.posts.DeepLinkPayload
import app.host.CommentHost
import app.mvvm.ScopeStage
import app.mvvm.ScopedDisposables
import app.mvvm.subscribe
import app.platform.NavigationHandler
import app.platform.ShareBuilder
import content.PostInfo
import content.VideoInfo
import posting.PostOnWallNavigation
import deeplink.DeepLinkNavigationImpl
import io.reactivex.disposables.CompositeDisposable
import uk.co.valroro.disciple.core.deeplink.ButtonNavigation
import uk.co.valroro.disciple.core.deeplink.DeepLinkArgumentsFactory
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersion2
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersions2
import uk.co.valroro.disciple.core.repository.posts.model.entity.ShareLink
import uk.co.valroro.domain.wall.addpost.PostOnWallFragment
import uk.co.valroro.lippert.R

/**
 * Keeps one CompositeDisposable per ScopeStage in scopeDisposables for ScopedDisposables; this
 * class subscribes and disposes only in the VIEW stage.
 */
class FeedNavigationPresenter(
    override val lifecycleOwner: LifecycleOwner,
    private val fc: WallWidgetController,
    private val messagePipe: CommentHost,
    private val deepLinkExecutor: DeepLinkExecutor,
    private val resources: Resources,
    private val accountRepository: AccountRepository,
    private val postOnWallNavigation: PostOnWallNavigation,
    private val buttonNavigation: ButtonNavigation
) : ScopedDisposables {

    override val scopeDisposables = mutableMapOf<ScopeStage, CompositeDisposable>()
    /**
     * One factory per presenter, reused for every deep link that arrives.
     */
    private val deepLinkArgumentsFactory = DeepLinkArgumentsFactory()

    // Id of the item last acted on from the feed
    var lastItemId: String? = null

    fun observeNavigation(fragment: Fragment) {
        // The activity and its NavigationHandler are resolved once per attach, and every handler
        // below captures them.
        val activity = fragment.requireActivity()
        val navigation = NavigationHandler.from(activity)
        val scope = ScopeStage.VIEW
        subscribe(scope, fc.observeLikeState(), action = { onLikeChanged(navigation, it) }, observer = messagePipe)
        subscribe(scope, fc.observeCommentCount(), action = { openUserProfileIfPresent(navigation, it) }, observer = messagePipe)
        subscribe(scope, fc.observeImages(), action = { openImages(navigation, it) }, observer = messagePipe)
        subscribe(scope, fc.observeComments(), action = { openVideo(navigation, it) }, observer = messagePipe)
        subscribe(scope, fc.observeSubtitle(), action = { openImage(navigation, it) }, observer = messagePipe)
        subscribe(scope, fc.observeVoteState(), action = { editPost(fragment, it) }, observer = messagePipe)
        // The pair's first element is the likes link and its second is the count that is formatted
        // into the likes screen's title.
        subscribe(scope, fc.observeVoteCount(), action = { openLikes(navigation, fragment, it.first, it.second) }, observer = messagePipe)
        subscribe(scope, fc.observeHashTag(), action = { openTag(navigation, it) }, observer = messagePipe)
        subscribe(scope, fc.observeAuthorState(), action = { openExternalLink(it) }, observer = messagePipe)
        subscribe(scope, fc.observeLikeCount(), action = { openUserProfile(navigation, it) }, observer = messagePipe)
        subscribe(scope, fc.observeFooter(), action = { openTagScreen(navigation, activity, it) }, observer = messagePipe)
        subscribe(scope, fc.observeLinkPreview(), action = { navigateToExternalLink(it)},observer = messagePipe)
        // Calls requireActivity when each share link arrives, so it throws IllegalStateException
        // if the fragment is no longer attached at that moment.
        subscribe(scope, fc.observeShareLink(), action = { shareLink(fragment.requireActivity(), it)}, observer = messagePipe)
        // This stream is observed on lifecycleOwner instead of through subscribe with the VIEW
        // scope, so refreshViews removes its observer separately.
        fc.observeImageLink().observe(lifecycleOwner) {
            openDeepLink(navigation, activity, it)
        }
    }

    private fun shareLink(activity: FragmentActivity, pair: Pair<WallWidgetVM, ShareLink>) {
        // A missing author name or paragraph text becomes an empty string, so the share still goes
        // ahead.
        ShareBuilder().share(pair.first.authorWidgetVM.authorData.value?.name ?: "",
            pair.first.paragraphWidgetVM.text.value?.toString() ?: "", activity, pair.second)
    }

    private fun navigateToExternalLink(it: Triple<String, Boolean, ButtonData>?) {
        // A null triple is ignored, only its third element is read, and a button without a url
        // does nothing; the button's secret flag is passed on.
        it?.apply {
            val buttonData = this.third
            buttonData.url?.let { url ->
                buttonNavigation.navigate(url, buttonData.secret)
            }
        }
    }

    fun openExternalLink(externalLink: ExternalLink) {
        // Links from this path are always opened with secret set to false.
        buttonNavigation.navigate(externalLink.url, false)
    }

    fun openUserProfileIfPresent(navigationHandler: NavigationHandler, it: Long?) {
        // A profile opens only when both a current account and a profile id exist; if either is
        // null, nothing happens.
        val userId = accountRepository.getCurrentAccount()?.id?.toLong()
        if (userId != null && it != null) {
            navigationHandler.showUserProfile(it, userId)
        }
    }

    fun openUserProfile(navigationHandler: NavigationHandler, it: Long) {
        // Same as openUserProfileIfPresent but with a non-null profile id; with no current account
        // it does nothing.
        accountRepository.getCurrentAccount()?.id?.toLong()?.let { from ->
            navigationHandler.showUserProfile(it, from)
        }
    }

    private fun editPost(fragment: Fragment, it: PostInfo?) {
        // Set before the null check, so a null PostInfo clears lastItemId.
        lastItemId = it?.id
        it?.apply {
            // size[0] becomes the height, and size[1] minus the navigation bar height in pixels
            // (truncated to Int) becomes Width. For example, size [800, 1200] with a 96 px bar
            // gives height 800 and Width 1104.
            postOnWallNavigation.openPostOnWallScreen(
                fragment,
                PostOnWallNavigation.Params(
                    title = title,
                    postActionType = PostOnWallFragment.ActionType.EDIT,
                    postId = id.toLong(),
                    postCaption = text,
                    fromFeed = false,
                    height = size[0],
                    Width = size[1] - resources.getDimension(R.dimen.navigation_bar_height).toInt(),
                    media = media
                )
            )
        }
    }

    private fun onLikeChanged(navigation: NavigationHandler, it: Triple<Long, Boolean, CommentOrigin>) {
        // Records the post id as a string, then forwards the id and the liked flag; the
        // CommentOrigin is not used.
        lastItemId = it.first.toString()
        navigation.updateLike(it.first, it.second)
    }

    fun openImage(navigationHandler: NavigationHandler, url: String) {
        // Wraps the single URL in an ImageVersions2 whose only entry is keyed "1024".
        navigationHandler.showImage(ImageVersions2(mapOf("1024" to ImageVersion2(url))))
    }

    fun openTagScreen(navigationHandler: NavigationHandler, activity: Activity, tag: String) {
        val view = activity.findViewById<TextView>(R.id.toolbar_text)
        // Skips navigation when the toolbar already shows this tag. If the activity has no
        // toolbar_text view, the text is null and the tag screen opens.
        if (view?.text != tag) {
            navigationHandler.showTag(tag)
        }
    }

    private fun openDeepLink(navigation: NavigationHandler, activity: FragmentActivity, deepLinkPayload: DeepLinkPayload) {
        // A payload without a url is dropped; otherwise the url and params become arguments, and a
        // fresh DeepLinkNavigationImpl is built for this activity and run with the flag false.
        deepLinkPayload.url?.let {
            val deepLinkArguments = deepLinkArgumentsFactory.create(it, deepLinkPayload.params)
            val deepLinkNavigation = DeepLinkNavigationImpl.create(activity, navigation)
            deepLinkExecutor.execute(deepLinkNavigation, false, deepLinkArguments)
        }
    }

    fun openImages(navigationHandler: NavigationHandler, images: Pair<ArrayList<String>?, Int>) {
        // The list, which may be null, and the Int are passed on unchanged.
        navigationHandler.showImages(images.first, images.second)
    }

    private fun openLikes(navigation: NavigationHandler, fragment: Fragment, link: String, count: Long) {
        // With no current account, no likes screen opens.
        val currentAccount = accountRepository.getCurrentAccount()
        currentAccount?.let {
            navigation.showLikes(link, it.id.toLong(), fragment.getString(R.string.likes, count))
        }
    }

    fun openVideo(navigationHandler: NavigationHandler, video: VideoInfo) {
        // Stores the video's url, not its id, in lastItemId.
        lastItemId = video.url
        navigationHandler.showVideo(video.title, video.url, video.id)
    }

    private fun openTag(navigation: NavigationHandler, it: String) {
        navigation.showTag(it)
    }

    // The comments screen's names (CommentsFragmentV2) for what it hands on here.

    fun attach(fragment: Fragment) = observeNavigation(fragment)

    /**
     * Clears the same bindings that attach made through observeNavigation.
     */
    fun detach() = refreshViews()

    /**
     * Opens the url with an ACTION_VIEW intent; startActivity throws ActivityNotFoundException if
     * no app can handle it. navigationHandler is not used here.
     */
    fun openLink(navigationHandler: NavigationHandler, activity: Activity, url: String) =
        activity.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)))

    /**
     * Opens the post with the flag false.
     */
    fun openPost(navigationHandler: NavigationHandler, postId: Long) = navigationHandler.openPost(postId, false)

    /** A comment's GIF: shown as a picture. */
    fun handleMenuAction(url: String) = lastActivity?.let { openImage(NavigationHandler.from(it), url) }

    fun openHashtag(navigationHandler: NavigationHandler, hashtag: String) = openTag(navigationHandler, hashtag)

    fun openProfile(navigationHandler: NavigationHandler, userId: Long) = openUserProfile(navigationHandler, userId)

    /**
     * Non-null only when lifecycleOwner is a Fragment that is currently attached; otherwise
     * handleMenuAction does nothing.
     */
    private val lastActivity: Activity? get() = (lifecycleOwner as? Fragment)?.activity

    fun refreshViews() {
        // Disposes every VIEW-scope subscription, then removes the observer that observeNavigation
        // placed directly on lifecycleOwner.
        disposeScope(ScopeStage.VIEW)
        fc.observeImageLink().removeObservers(lifecycleOwner)
    }
}
