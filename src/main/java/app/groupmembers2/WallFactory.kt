/*
 * Builds the view model of one wall screen from its WallType and the screen's argument Bundle. It
 * reads the group, group key and left icon mode, picks a page loader for the type, then builds the
 * shared parts once and passes those same instances to whichever of the three view models the type
 * selects. One WallHost per call is both the message pipe and the disposer for every part.
 */
package app.groupmembers2

import android.app.Application
import android.os.Bundle
import account.wall.AccountWallViewModel
import account.wall.FriendProfileViewModel
import androidx.lifecycle.MutableLiveData
import app.disposables.Disposer
import app.host.CommentHost
import app.storage.LocalDataStorage
import app.subscription.SubscriptionRepository
import conversation.ConversationRepository
import eventbus.DiscipleEventBus
import friendaccount.FriendAccountRepository
import friendrequests.EventTracker
import io.reactivex.disposables.CompositeDisposable
import app.account.AccountRepository
import app.account.AccountNotificationsRepository
import app.posts.PostRepository
import groups.GroupsRepository
import haptics.HapticFeedback
import hashtags.HashtagsRepository
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import members.MembersRepository
import postscache.PostsV2Cache
import subscription.SubscriptionViewModel
import tracking.MediaType
import uk.co.valroro.actionbar.LeftIconMode
import uk.co.valroro.analytics.AnalyticsEventsFacade
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.domain.wall.WallFragmentV2
import javax.inject.Inject

/**
 * Makes the view model of the wall that a wall screen's arguments name (WallFragmentV2's keys): the
 * feed, a group's wall (by key or group), a hashtag's ("#" and the tag), the member's own, or
 * another member's.
 */
class WallFactory @Inject constructor(
    private val application: Application,
    private val groupsRepository: GroupsRepository,
    private val membersRepository: MembersRepository,
    private val appRepository: AppRepository,
    private val accountRepository: AccountRepository,
    private val postsRepository: PostRepository,
    private val postsCache: PostsV2Cache,
    private val analyticsEventsFacade: AnalyticsEventsFacade,
    private val subscriptionVM: SubscriptionViewModel,
    private val haptic: HapticFeedback,
    private val hashtagsRepository: HashtagsRepository,
    private val tracking: MediaType,
    private val accountNotificationsRepository: AccountNotificationsRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val discipleEventBus: DiscipleEventBus,
    private val localDataStorage: LocalDataStorage,
    private val friendAccountRepository: FriendAccountRepository,
    private val conversationRepository: ConversationRepository,
    private val friendRequestsRepository: EventTracker
) {
    /**
     * A null Bundle leaves the group, key, icon mode, badge key and friend id all absent, so a
     * FEED wall then loads the one feed.
     */
    fun create(wallType: WallType, arguments: Bundle?): GroupFeedViewModel {
        // The untyped Bundle getters are deprecated on newer Android versions; this suppression
        // and the one below only silence that warning.
        @Suppress("DEPRECATION")
        val group = arguments?.getParcelable<Group>("ARG_GROUP")
        // An explicit key wins over the group's own key; with neither it is null, which picks the
        // plain feed loader below.
        val groupKey = arguments?.getString(WallFragmentV2.ARG_GROUP_KEY) ?: group?.key
        @Suppress("DEPRECATION")
        val leftIconMode = arguments?.getSerializable(WallFragmentV2.ARG_LEFT_ICON_MODE) as? LeftIconMode
        // The loader only starts the request for one page and returns its Disposable;
        // PostTextViewModel keeps that Disposable and takes the posts from the repository's paged
        // stream.
        val load: (Int) -> Disposable = when (wallType) {
            // The friend id is read each time a page loads; a missing id becomes an empty string.
            WallType.FRIEND -> { page -> postsRepository.getUserFeed(arguments?.getString(WallFragmentV2.FRIEND_ID).orEmpty(), page) }
            // The current account is asked for at each load, so no account gives an empty id.
            WallType.ACCOUNT -> { page -> postsRepository.getUserFeed(accountRepository.getCurrentAccount()?.id.orEmpty(), page) }
            // Three feeds by key: none, a key that Group.isGroupKey accepts, or any other key,
            // which pages through a "groups" search with that key.
            WallType.FEED -> when {
                // Only page 1 loads; later pages get an empty Disposable, so loadMore asking for
                // page 2 starts no request.
                groupKey == null -> { page -> if (page == 1) postsRepository.getOneFeed() else Disposables.empty() }
                // A leading "#" is dropped before the hashtag lookup, so "#music" becomes "music";
                // as above, only page 1 loads.
                Group.isGroupKey(groupKey) -> { page -> if (page == 1) postsRepository.getPostsWithHashtag(groupKey.removePrefix("#")) else Disposables.empty() }
                else -> { page -> postsRepository.searchPosts("groups", groupKey, "", page) }
            }
        }
        // One host per wall: its message goes to the post actions, and the host itself goes into
        // the view model.
        val host = WallHost()
        val postActions = GroupFeedViewModel.PostActions(analyticsEventsFacade, postsCache, subscriptionVM, host.message, { host }, postsRepository, accountRepository, groupKey)
        val posts = PostTextViewModel(application, haptic, postActions, postsRepository, load)
        val members = GroupMembersViewModel(groupKey ?: "", groupsRepository, appRepository, postActions, tracking, group)
        val digest = EmailDigestViewModel(appRepository, accountRepository, group)
        val groupsCard = GroupListViewModel(groupsRepository, group, postActions, accountNotificationsRepository)
        val actionBar = ActionBarViewModel(application, hashtagsRepository, groupKey ?: "", false, leftIconMode)
        // Read for every type, but only the ACCOUNT and FRIEND view models take it.
        val badgeKey = arguments?.getString(WallFragmentV2.BADGE_KEY)
        return when (wallType) {
            // The same host fills two arguments, and postsRepository::canPost is passed as a
            // function rather than a value.
            WallType.FEED -> GroupFeedViewModel(
                groupKey, group, groupsRepository, membersRepository, subscriptionVM, postActions, posts, members, digest, groupsCard, actionBar,
                InviteWallPresenter(true), GroupWallViewModel(), GroupHeaderViewModel(), host, host, postsRepository::canPost
            )
            WallType.ACCOUNT -> AccountWallViewModel(
                subscriptionRepository, appRepository, groupsRepository, accountRepository, discipleEventBus, localDataStorage, "", null, badgeKey,
                postActions, subscriptionVM, posts, members, digest, groupsCard, actionBar, InviteWallPresenter(false), GroupWallViewModel(), GroupHeaderViewModel(), host, host, false
            )
            // The friend id is read from the arguments again, the same way the FRIEND loader reads
            // it.
            WallType.FRIEND -> FriendProfileViewModel(
                application, subscriptionRepository, appRepository, groupsRepository, accountRepository, discipleEventBus, localDataStorage, friendAccountRepository,
                conversationRepository, friendRequestsRepository, arguments?.getString(WallFragmentV2.FRIEND_ID).orEmpty(), badgeKey, subscriptionVM, postActions, posts, members,
                digest, groupsCard, actionBar, InviteWallPresenter(false), GroupWallViewModel(), GroupHeaderViewModel(), host, host, "", null, false
            )
        }
    }

    /** Where a wall's parts tell the member something, and hold their requests. */
    private class WallHost : CommentHost, Disposer {
        override val message = MutableLiveData<CommentHost.HostMessage>()
        override val trash = CompositeDisposable()
    }
}
