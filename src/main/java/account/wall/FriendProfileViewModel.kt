/*
 * Drives the profile wall of another user, identified by userId, on top of AccountWallViewModel.
 * loadAccount puts the fetched friend into friendLiveData. That value builds headerState, the
 * author header, and, together with the custom field definitions, friendHeaderState. Both are
 * spliced with the badges into the post list that wallItems returns. Taps on the header's
 * AuthorWidgetViewModel reach authorListener, which routes them to the friend-request, follow,
 * block, report and conversation actions. Each action calls friendRequestRepository or
 * conversationsRepository and reports its outcome through inherited subjects such as
 * bannerSubject; most then call loadAccount so the header and posts refresh. Every subscription is
 * added to requestTrash.trash.
 */
package account.wall

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import app.account.AccountRepository
import app.comment.view.WallWidgetController
import app.disposables.Disposer
import app.groupmembers2.ActionBarViewModel
import app.groupmembers2.EmailDigestViewModel
import app.groupmembers2.GroupHeaderViewModel
import app.groupmembers2.GroupListViewModel
import app.groupmembers2.GroupMembersViewModel
import app.groupmembers2.GroupWallViewModel
import app.groupmembers2.InviteWallPresenter
import app.groupmembers2.PostTextViewModel
import app.subscription.SubscriptionRepository
import errors.ErrorMapper.combineLatest
import either.getOrThrow
import extensions.hasNoValue
import conversation.ConversationRepository
import eventbus.DiscipleEventBus
import friendaccount.FriendAccountRepository
import friendrequests.EventTracker
import friendrequests.FriendRequest
import groups.GroupsRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import app.host.CommentHost
import profile.badges.AuthorWidgetListener
import profile.badges.AuthorWidgetViewModel
import app.storage.LocalDataStorage
import subscription.SubscriptionViewModel
import uk.co.valroro.activity.HomeActivity
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.lippert.R
import tn.WallWidget
import wall.insertItem

/**
 * Most constructor parameters are only forwarded to AccountWallViewModel. The ones kept as private
 * val are used by the action methods here. actionbarSubVM and postsSubVM are not stored, yet they
 * are still read by the property initializers below, which can see constructor parameters.
 */
class FriendProfileViewModel(
    private val context: Application,
    subscriptionRepository: SubscriptionRepository,
    private val appRepository: AppRepository,
    groupsRepository: GroupsRepository,
    accountRepository: AccountRepository,
    discipleEventBus: DiscipleEventBus,
    localDataStorage: LocalDataStorage,
    private val friendAccountRepository: FriendAccountRepository,
    private val conversationsRepository: ConversationRepository,
    private val friendRequestRepository: EventTracker,
    private val userId: String,
    groupName: String?,
    subscriptionVM: SubscriptionViewModel,
    feedController: WallWidgetController,
    postsSubVM: PostTextViewModel,
    membersCardSubVM: GroupMembersViewModel,
    digestEmailCardSubVM: EmailDigestViewModel,
    groupsCardSubVM: GroupListViewModel,
    actionbarSubVM: ActionBarViewModel,
    inviteCardSubVM: InviteWallPresenter,
    groupHeaderSubVM: GroupWallViewModel,
    groupRequestMembershipSubVm: GroupHeaderViewModel,
    messagePipe: CommentHost,
    private val requestTrash: Disposer,
    groupKey: String,
    group: Group?,
    myProfile: Boolean
) : AccountWallViewModel(
    subscriptionRepository,
    appRepository,
    groupsRepository,
    accountRepository,
    discipleEventBus,
    localDataStorage,
    groupKey,
    group,
    groupName,
    feedController,
    subscriptionVM,
    postsSubVM,
    membersCardSubVM,
    digestEmailCardSubVM,
    groupsCardSubVM,
    actionbarSubVM,
    inviteCardSubVM,
    groupHeaderSubVM,
    groupRequestMembershipSubVm,
    messagePipe,
    requestTrash,
    myProfile
) {

    // Holds the friend loaded for userId and stays empty until loadAccount first succeeds. The
    // action handlers read its displayName when they build banner text, so that text can carry
    // null if no friend has arrived yet.
    private val friendLiveData = MutableLiveData<Friend>()

    // The androidx map transform runs only while headerState has an active observer. Each new
    // friend therefore updates the action bar title and builds a fresh header item only while the
    // wall is being watched.
    val headerState: LiveData<WallWidget> =
        friendLiveData.map { friend ->
            actionbarSubVM.setDisplayName(friend.displayName)
            buildHeaderState(friend)
        }

    // The lambda gets nullable inputs, and the result stays null until both the friend and the
    // custom field definitions have values. After that, each change to either source rebuilds the
    // custom fields item.
    val friendHeaderState: LiveData<WallWidget?> =
        combineLatest(friendLiveData, customUserFieldsLiveData) { friend, customUserFields ->
            if (friend == null || customUserFields == null) null
            else buildCustomFieldsItem(friend.customFieldValues, customUserFields)
        }

    // Posts with the profile header first, then the custom fields and the badges
    private val feedItems = postsSubVM.postItems()
        .insertItem(headerState, 0, false)
        .insertItem(friendHeaderState, 1)
        .insertItem(badgesItemLiveData, 1)

    // Reloads only the parts that are missing, so a repeated refresh does not refetch badges, the
    // friend or the custom fields that are already held.
    override fun reloadFeed() {
        resetFeedStates()
        feedLoadTrigger.value = false

        if (badgesLiveData.hasNoValue()) {
            loadBadges(userId)
        }
        if (friendLiveData.hasNoValue()) {
            loadAccount()
        }
        if (customUserFieldsLiveData.hasNoValue()) {
            loadCustomFields()
        }
        // Posts are requested only from loadAccount's success callback, so an empty post list
        // needs another account load. If the friend was also missing, loadAccount runs twice in
        // this call.
        if (postsSubVm.posts.value.isNullOrEmpty()) {
            loadAccount()
            loadCustomFields()
        }
    }

    // Returns the same combined LiveData on every call, so observers share one chain of inserted
    // items.
    override fun wallItems(): LiveData<List<WallWidget>> = feedItems

    // Posts are requested only after the friend arrives, because they are keyed by friend.id
    // rather than userId. Errors, including a failed result turned into an exception by
    // getOrThrow, go to the error handler, and friendLiveData keeps its previous value.
    override fun loadAccount() {
        // The fetch runs on the io scheduler and results arrive on the main thread. Assigning
        // friendLiveData.value in onNext relies on that, since LiveData.value may only be set on
        // the main thread.
        friendAccountRepository
            .getFriendAccount(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.getOrThrow() }
            .subscribeBy(
                onError = { errorHandler.handle(it) },
                onNext = { friend ->
                    friendLiveData.value = friend
                    loadPosts(friend.id, 1)
                }
            )
            .addTo(requestTrash.trash)
    }

    // A single listener shared by every header item that buildHeaderState creates. Most callbacks
    // ignore the widget they receive and act on userId or friendLiveData instead. onReportUser is
    // the exception and passes its request through.
    private val authorListener = object : AuthorWidgetListener {
        // Emits the widget's id and its display name; the name becomes "" when the widget has no
        // name yet.
        override fun onFollowersClicked(authorWidgetVM: AuthorWidgetViewModel) =
            followersSubject.onNext(Pair(authorWidgetVM.id, authorWidgetVM.displayName.value.orEmpty()))

        override fun onFollowingClicked(authorWidgetVM: AuthorWidgetViewModel) =
            followingSubject.onNext(Pair(authorWidgetVM.id, authorWidgetVM.displayName.value.orEmpty()))


        override fun onAcceptRequest(authorWidgetVM: AuthorWidgetViewModel) = acceptRequest()
        override fun onUnfollow(authorWidgetVM: AuthorWidgetViewModel) = unfollowUser()
        override fun onIgnoreRequest(authorWidgetVM: AuthorWidgetViewModel) = ignoreRequest()
        override fun onUnfriend(authorWidgetVM: AuthorWidgetViewModel) = unfriendUser()
        override fun onBlockUser(authorWidgetVM: AuthorWidgetViewModel) = blockUser()
        override fun onReportUser(request: FriendRequest) = reportUser(request)
        override fun onFollowUser(authorWidgetVM: AuthorWidgetViewModel) = followUser()
        override fun onSendRequest(authorWidgetVM: AuthorWidgetViewModel) = sendFriendRequest()
        override fun onCancelRequest(authorWidgetVM: AuthorWidgetViewModel) = cancelRequest()
        override fun onOpenConversation(authorWidgetVM: AuthorWidgetViewModel) = openConversation()

        // Does nothing until a friend is loaded. The trailing .let { } turns the nullable result
        // into Unit, so the expression body matches the listener's Unit return type.
        override fun onMessageAuthor(authorWidgetVM: AuthorWidgetViewModel) =
            friendLiveData.value?.let { sendMessageSubject.onNext(it.id to it.displayName) }.let { }

        // Sends the friend's id and display name to viewProfileSubject. As with onMessageAuthor,
        // nothing is emitted while friendLiveData is empty.
        override fun onCallAuthor(authorWidgetVM: AuthorWidgetViewModel) =
            friendLiveData.value?.let { viewProfileSubject.onNext(it.id to it.displayName) }.let { }
    }

    // userId must parse as a Long here; otherwise toLong throws NumberFormatException before any
    // request is made. The same holds for every action that calls userId.toLong().
    private fun ignoreRequest() {
        friendRequestRepository
            .ignoreRequest(userId.toLong())
            .subscribeBy(onError = {
                bannerSubject.onNext(context.getString(R.string.fm_message_request_ignored_error_toast))
            }) {
                bannerSubject.onNext(context.getString(R.string.fm_message_request_ignored_toast))
                // Reloading the friend lets the header show the new relationship state and also
                // re-requests the posts.
                loadAccount()
            }
            .addTo(requestTrash.trash)
    }

    // Each call wraps a new AuthorWidgetViewModel keyed by friend.id and wired to authorListener.
    // bind then fills it from the friend, passing appRepository.isMessagingEnabled() so that
    // setting is read every time the header is rebuilt.
    private fun buildHeaderState(friend: Friend): WallWidget {
        val header = WallWidget.AuthorItem(
            AuthorWidgetViewModel(friend.id, authorListener)
        )
        header.bind(
            friend,
            appRepository.isMessagingEnabled()
        )
        return header
    }

    // The only public action. Errors and the first fold branch are both ignored, so a failed
    // request shows no message and leaves the header as it was.
    fun sendFriendRequest() {
        friendRequestRepository
            .sendFriendRequest(userId.toLong())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {}) { result ->
                result.fold(
                    {},
                    {
                        bannerSubject.onNext(context.getString(R.string.fm_message_request_sent_toast))
                        loadAccount()
                    }
                )
            }
            .addTo(requestTrash.trash)
    }

    // Unlike sendFriendRequest, this subscription sets no schedulers. It runs on whatever thread
    // the repository's stream uses.
    private fun cancelRequest() {
        friendRequestRepository
            .cancelFriendRequest(userId.toLong())
            .subscribeBy(onError = {}) { result ->
                result.fold(
                    {},
                    {
                        bannerSubject.onNext(context.getString(R.string.fm_message_request_cancel_toast))
                        loadAccount()
                    }
                )
            }
            .addTo(requestTrash.trash)
    }

    // Stream errors go to errorHandler, while a failed result in the first fold branch only shows
    // a banner. On success the banner is shown, the friend is reloaded, and then the conversation
    // with this user is fetched.
    private fun acceptRequest() {
        friendRequestRepository
            .acceptRequest(userId.toLong())
            .subscribeBy(onError = { errorHandler.handle(it) }) { result ->
                result.fold(
                    {
                        bannerSubject.onNext(context.getString(R.string.fm_message_request_cancel_error_toast))
                    },
                    { conversationId: Long ->
                        bannerSubject.onNext(context.getString(R.string.fm_message_request_accepted_toast))
                        loadAccount()
                        // This user's id is passed as the single participant of the new
                        // conversation.
                        startConversation(userId.toLong())
                    }
                )
            }
            .addTo(requestTrash.trash)
    }

    // A failed result becomes an error through getOrThrow and is then dropped by the empty
    // onError, so a failed unfriend is silent. The name in the banner is read when the call
    // succeeds, not when it starts.
    private fun unfriendUser() {
        friendRequestRepository.unfriendUser(userId)
            .map { it.getOrThrow() }
            .subscribeBy(onError = {}) { _ ->
                bannerSubject.onNext(
                    context.getString(
                        R.string.fm_message_request_unfriended_toast,
                        friendLiveData.value?.displayName
                    )
                )

                loadAccount()
            }
            .addTo(requestTrash.trash)
    }

    private fun unfollowUser() {
        // The name is captured before the request, so both the failure and the success banner use
        // the same value even if friendLiveData changes while the call is in flight.
        val displayName = friendLiveData.value?.displayName

        friendRequestRepository.unfollowUser(userId)
            .map { it.getOrThrow() }
            .subscribeBy(
                onError = {
                    bannerSubject.onNext(
                        context.getString(
                            R.string.fm_following_user_toast,
                            STATE_OFF,
                            displayName,
                            "failed"
                        )
                    )
                }
            ) {
                // STATE_OFF fills the first format argument of the same string that followUser
                // fills with STATE_ON, so one resource covers both directions.
                bannerSubject.onNext(
                    context.getString(
                        R.string.fm_user_followed_toast,
                        STATE_OFF,
                        displayName
                    )
                )
                loadAccount()
            }.addTo(requestTrash.trash)
    }

    // Success and failure banners are built like unfollowUser's but with STATE_ON, and the name is
    // read at callback time rather than captured first.
    private fun followUser() {
        friendRequestRepository
            .followUser(userId)
            .map { it.getOrThrow() }
            .subscribeBy(
                onError = {
                    bannerSubject.onNext(
                        context.getString(
                            R.string.fm_following_user_toast,
                            STATE_ON,
                            friendLiveData.value?.displayName,
                            "failed"
                        )
                    )
                }
            ) { _ ->
                currentActivity?.also { activity ->
                    if (activity is HomeActivity) {
                        // A confirmation banner appears only when the current activity is a
                        // HomeActivity. If notifications are off, enableNotificationsSubject gets
                        // the display name instead, or "" when no friend is loaded. Under any
                        // other activity, or with none, no message is shown, but loadAccount still
                        // runs.
                        if (activity.areNotificationsEnabled()) {
                            bannerSubject.onNext(
                                context.getString(
                                    R.string.fm_user_followed_toast,
                                    STATE_ON,
                                    friendLiveData.value?.displayName
                                )
                            )
                        } else {
                            enableNotificationsSubject.onNext(friendLiveData.value?.displayName ?: "")
                        }
                    }
                }

                loadAccount()
            }
            .addTo(requestTrash.trash)
    }

    // After a successful block, retrySubject gets the display name, or "" when none is loaded. The
    // account is not reloaded here. Errors are ignored.
    private fun blockUser() {
        friendRequestRepository.blockUser(userId)
            .subscribeBy(onError = {}) { _ ->
                bannerSubject.onNext(context.getString(R.string.fm_block_user_success))
                retrySubject.onNext(friendLiveData.value?.displayName ?: "")
            }
            .addTo(requestTrash.trash)
    }

    // Errors go to errorHandler. On completion the banner uses the name captured before the
    // request. retrySubject is notified only when request.shouldBlock is set, the same signal
    // blockUser sends.
    private fun reportUser(request: FriendRequest) {
        val displayName = friendLiveData.value?.displayName

        friendRequestRepository.reportUser(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { errorHandler.handle(it) },
                onComplete = {
                    bannerSubject.onNext(
                        context.getString(
                            R.string.fm_report_user_success,
                            displayName
                        )
                    )

                    if (request.shouldBlock) {
                        retrySubject.onNext(friendLiveData.value?.displayName ?: "")
                    }
                }
            )
            .addTo(requestTrash.trash)
    }

    // Asks for the conversation whose only participant is this user. A failed result is turned
    // into an error by getOrThrow and then dropped, so nothing is emitted on failure.
    private fun openConversation() {
        conversationsRepository
            .getConversationByIds(
                listOf(userId.toLong())
            )
            .map { it.getOrThrow() }
            .subscribeBy(
                onError = {},
                onNext = { conversation ->
                    conversationSubject.onNext(conversation)
                }
            )
            .addTo(requestTrash.trash)
    }

    // The userId parameter shadows the property of the same name. Unlike openConversation, a
    // failed result is handled by the empty first fold branch rather than thrown. The returned
    // Disposable is also already held by requestTrash.trash.
    private fun startConversation(userId: Long): Disposable =
        conversationsRepository
            .getConversationByIds(listOf(userId))
            .subscribeBy(
                onError = { errorHandler.handle(it) },
                onNext = { response ->
                    response.fold(
                        {},
                        {
                            conversationSubject.onNext(it)
                        }
                    )
                }
            )
            .addTo(requestTrash.trash)

    // STATE_ON and STATE_OFF are passed as format arguments to the follow and unfollow strings.
    companion object {
        private const val POSTS_PAGE_SIZE = 20
        private const val STATE_ON = "on"
        private const val STATE_OFF = "off"
    }

}
