/*
 * Drives an account profile wall by loading the current account, its badges, its custom user
 * fields and its posts, and turning them into a list of wall widgets. The account LiveData feeds
 * an author item at index 0. Together with the custom fields it also feeds an action bar item.
 * Badges feed an optional badge item, and both optional items go at index 1 of the posts list
 * supplied by the posts sub-view-model. Clicks on the widgets reach the screen through listeners
 * that push into public PublishSubjects. Rx requests run on the io scheduler and are added to
 * requestTrash.trash.
 */
package account.wall

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import androidx.lifecycle.MutableLiveData
import app.account.AccountRepository
import app.comment.view.WallWidgetController
import app.disposables.Disposer
import app.groupmembers2.ActionBarViewModel
import account.wall.BaseAccountViewModel
import app.groupmembers2.EmailDigestViewModel
import app.groupmembers2.GroupHeaderViewModel
import app.groupmembers2.GroupListViewModel
import app.groupmembers2.GroupMembersViewModel
import app.groupmembers2.GroupWallViewModel
import app.groupmembers2.InviteWallPresenter
import app.groupmembers2.PostTextViewModel
import app.subscription.SubscriptionRepository
import eventbus.DiscipleEventBus
import errors.ErrorMapper.combineLatest
import either.getOrThrow
import extensions.hasNoValue
import groups.GroupsRepository
import media.PickResult
import app.host.CommentHost
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import profile.badges.AuthorWidgetListener
import profile.badges.AuthorWidgetViewModel
import profile.badges.BadgeViewItem
import profile.badges.BadgesListener
import profile.badges.CustomFieldsListener
import profile.badges.CustomFieldsWidgetViewModel
import profile.badges.ProfileBadgesViewModel
import app.storage.LocalDataStorage
import subscription.SubscriptionViewModel
import uk.co.valroro.disciple.core.kernel.model.entity.Account
import uk.co.valroro.disciple.core.kernel.model.entity.CustomUserField
import uk.co.valroro.disciple.core.kernel.model.entity.CustomValue
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.kernel.model.value.Badge
import uk.co.valroro.disciple.core.kernel.model.value.BadgesResponse
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.disciple.core.repository.conversation.model.Conversation
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFile
import uk.co.valroro.disciple.core.repository.posts.model.value.UploadMediaFileType
import uk.co.valroro.lippert.R
import upload.UploadListener
import tn.WallWidget
import wall.insertItem
import wall.insertOptionalItem

/**
 * Passes most collaborators straight to BaseAccountViewModel and keeps appRepository,
 * accountRepository, groupId and requestTrash for its own loading and widget building.
 */
open class AccountWallViewModel(
    subscriptionRepository: SubscriptionRepository,
    private val appRepository: AppRepository,
    groupsRepository: GroupsRepository,
    private val accountRepository: AccountRepository,
    discipleEventBus: DiscipleEventBus,
    localDataStorage: LocalDataStorage,
    groupKey: String,
    group: Group?,
    private val groupId: String?,
    feedController: WallWidgetController,
    subscriptionVM: SubscriptionViewModel,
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
    isFollowable: Boolean
) : BaseAccountViewModel(
    subscriptionRepository,
    groupsRepository,
    accountRepository,
    discipleEventBus,
    localDataStorage,
    subscriptionVM,
    feedController,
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
    groupKey,
    isFollowable,
    group
) {

    /**
     * Outgoing events for the screen; a PublishSubject delivers only to observers already
     * subscribed when it emits, so an event sent before the screen subscribes is not replayed.
     */
    val sendMessageSubject = PublishSubject.create<Pair<String, String>>()
    val viewProfileSubject = PublishSubject.create<Pair<String, String>>()
    val accountSubject = PublishSubject.create<Account>()
    val customFieldValueSubject = PublishSubject.create<String>()
    val uploadProgressSubject = PublishSubject.create<Int>()

    val avatarUploadedSubject = PublishSubject.create<PickResult>()
    val errorSubject = PublishSubject.create<Throwable>()
    val conversationSubject = PublishSubject.create<Conversation>()
    val badgeSelectedSubject = PublishSubject.create<BadgeViewItem>()
    val customFieldChangedSubject = PublishSubject.create<Pair<String, String>>()
    val bannerSubject = PublishSubject.create<String>()
    val userIdSubject = PublishSubject.create<String>()
    val retrySubject = PublishSubject.create<String>()

    /**
     * Holds the account on show; the derived wall items and most listener callbacks read it, and
     * while it is empty those callbacks emit nothing.
     */
    private val accountLiveData = MutableLiveData<Account>()
    val customUserFieldsLiveData = MutableLiveData<ArrayList<CustomUserField>>()
    val badgesLiveData = MutableLiveData<BadgesResponse>()

    /**
     * Falls back to a new empty list before the fields load, so callers never get null; changing
     * that fallback list does not touch the LiveData.
     */
    val customUserFields: ArrayList<CustomUserField>
        get() = customUserFieldsLiveData.value ?: arrayListOf()

    val customValues: ArrayList<CustomValue>
        get() = accountLiveData.value?.customValues ?: arrayListOf()

    /**
     * A fresh AuthorItem is built for every posted account, so a new account replaces the earlier
     * widget along with any avatar set on it by uploadAvatar.
     */
    private val accountItemLiveData = accountLiveData.map { account ->
        account.buildAccountItem()
    }

    /**
     * The action bar item depends on both the account and the custom field list, mapped by
     * ActionBarItemMapper, which is given this view model.
     */
    private val actionBarItemLiveData = combineLatest(
        accountLiveData,
        customUserFieldsLiveData,
        ActionBarItemMapper(actionbarSubVM, this)
    )

    /**
     * An empty badge list maps to null, so the optional badge item is left out of the wall.
     */
    val badgesItemLiveData = badgesLiveData.map { badges ->
        if (badges.badges.isNotEmpty()) badges.badges.buildBadgesItem() else null
    }

    /**
     * The author item is placed at 0; both optional items target index 1, and the badge insert is
     * applied to the list that already carries the action bar item.
     */
    private val items = postsSubVM.postItems()
        .insertItem(accountItemLiveData, 0, false)
        .insertOptionalItem(actionBarItemLiveData, 1)
        .insertOptionalItem(badgesItemLiveData, 1)

    override fun wallItems(): LiveData<List<WallWidget>> {
        return items
    }

    /**
     * Uses the repository's current account when one is cached: it posts it and loads badges and
     * page 1 of its posts. With no cached account it fetches one only if nothing is shown yet.
     * Custom fields load only when none are held, so repeated calls skip work already done.
     */
    override fun loadData() {
        prepareLoad()
        loading().postValue(true)
        accountRepository.getCurrentAccount()?.let { account ->
            accountLiveData.postValue(account)
            loadPosts(account.id, 1)
            loadBadges(account.id)
        } ?: run {
            if (accountLiveData.hasNoValue()) {
                loadAccount()
            }
        }
        if (customUserFieldsLiveData.hasNoValue()) {
            loadCustomFields()
        }
    }

    /**
     * Refetches both the account and the custom fields whatever is already held.
     */
    override fun reload() {
        loadAccount()
        loadCustomFields()
    }

    /**
     * Paging is delegated to the posts sub-view-model; this class always starts at page 1.
     */
    fun loadPosts(userId: String, page: Int) {
        posts().loadUserPosts(userId, page)
    }

    /**
     * Wraps the badges in a ProfileBadgesViewModel wired to badgesListener, so badge clicks come
     * back through badgeSelectedSubject.
     */
    private fun List<Badge>.buildBadgesItem(): WallWidget {
        val profileBadgesViewModel = ProfileBadgesViewModel(badgesListener).apply { updateBadges(this@buildBadgesItem) }
        return WallWidget.BadgesItem(profileBadgesViewModel)
    }

    /**
     * Whether messaging is enabled is read from the app repository once, at the moment the item is
     * built.
     */
    private fun Account.buildAccountItem(): WallWidget {
        return WallWidget.AuthorItem(AuthorWidgetViewModel(id, authorWidgetListener)).apply {
            bind(this@buildAccountItem, appRepository.isMessagingEnabled())
        }
    }

    /**
     * Pairs the field definitions with the account's values and the app's icon URLs, and wires
     * changes and clicks to customFieldsListener.
     */
    fun buildCustomFieldsItem(
        customValues: ArrayList<CustomValue>,
        customUserFields: ArrayList<CustomUserField>
    ): WallWidget.CustomFieldsItem {

        return WallWidget.CustomFieldsItem(CustomFieldsWidgetViewModel(customFieldsListener)).apply {
            bind(
                customUserFields,
                customValues,
                appRepository.urlIcons()
            )
        }
    }

    /**
     * On success it posts the account, then loads custom fields, badges and page 1 of posts for
     * that account's id. On failure it logs and posts a cant_load_user_profile error message
     * instead.
     */
    open fun loadAccount() {
        accountRepository.fetchAccount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                {
                    Log.e("AccountWallFragmentV2VM", "loadAccount()", it)
                    message.postValue(CommentHost.HostMessage.Error(R.string.cant_load_user_profile))
                },
                { account ->
                    accountLiveData.postValue(account)
                    loadCustomFields()
                    loadBadges(account.id)
                    loadPosts(account.id, 1)
                }
            ).addTo(requestTrash.trash)
    }

    /**
     * A stream error or a failed Either unwrapped by getOrThrow reaches the error handler, which
     * only prints the stack trace.
     */
    fun loadBadges(userId: String) {
        accountRepository.getBadges(userId).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.getOrThrow() }
            .subscribeBy(
                { it.printStackTrace() },
                onNext = {
                    badgesLiveData.postValue(it)
                    // The badge whose key matches this profile is selected straight away
                    it.badges.firstOrNull { badge ->
                        badge.key?.equals(groupId, true) ?: false
                    }?.let { badge ->
                        val badgeItem = BadgeViewItem(badge.name.orEmpty(), badge.svgUrl, badge.description)
                        // The key match ignores case, and a null key or a null groupId never
                        // matches, so no badge is preselected in those cases.
                        badgeSelectedSubject.onNext(badgeItem)
                    }
                }
            ).addTo(requestTrash.trash)
    }

    /**
     * This load does not switch to the main thread; postValue hands the value over to the main
     * thread.
     */
    fun loadCustomFields() {
        accountRepository.fetchCustomUserFields().subscribeOn(Schedulers.io())
            .map { it.getOrThrow() }
            .subscribeBy(
                { it.printStackTrace() },
                onNext = {
                    customUserFieldsLiveData.postValue(it)
                }
            ).addTo(requestTrash.trash)
    }

    /**
     * Follower and following clicks use the widget's own id and display name. Author, message and
     * profile clicks use the loaded account instead, with an empty username standing in when it is
     * null.
     */
    private val authorWidgetListener = object : AuthorWidgetListener {
        override fun onFollowersClicked(authorWidgetVM: AuthorWidgetViewModel) =
            followersSubject.onNext(Pair(authorWidgetVM.id, authorWidgetVM.displayName.value.orEmpty()))

        override fun onFollowingClicked(authorWidgetVM: AuthorWidgetViewModel) =
            followingSubject.onNext(Pair(authorWidgetVM.id, authorWidgetVM.displayName.value.orEmpty()))

        override fun onAuthorClicked(authorWidgetVM: AuthorWidgetViewModel) {
            accountLiveData.value?.let {
                accountSubject.onNext(it)
            }
        }

        override fun onSendMessageClicked(authorWidgetVM: AuthorWidgetViewModel) {
            accountLiveData.value?.let {
                sendMessageSubject.onNext(Pair(it.id, it.username.orEmpty()))
            }
        }

        override fun onViewProfileClicked(authorWidgetVM: AuthorWidgetViewModel) {
            accountLiveData.value?.let {
                viewProfileSubject.onNext(Pair(it.id, it.username.orEmpty()))
            }
        }
    }

    private val customFieldsListener = object : CustomFieldsListener {
        override fun onFieldChanged(
            customFieldsWidgetVM: CustomFieldsWidgetViewModel,
            name: String,
            value: String
        ) {
            customFieldChangedSubject.onNext(Pair(name, value))
        }

        // The clicked value is emitted only once an account is loaded.
        override fun onValueClicked(customFieldsWidgetVM: CustomFieldsWidgetViewModel, value: String) {
            accountLiveData.value?.let {
                customFieldValueSubject.onNext(value)
            }
        }
    }

    private val badgesListener = object : BadgesListener {
        override fun onBadgeClicked(
            badgesSectionWidgetVM: ProfileBadgesViewModel,
            badge: BadgeViewItem
        ) {
            badgeSelectedSubject.onNext(badge)
        }
    }

    /**
     * Reposts the repository's cached account without a network call, and does nothing when none
     * is cached.
     */
    fun refreshAccount() {
        accountRepository.getCurrentAccount()?.let {
            accountLiveData.postValue(it)
        }
    }

    /**
     * Returns without uploading when the picked image has no name.
     */
    fun uploadAvatar(selectedImage: PickResult, context: Context) {
        val path = selectedImage.name ?: return
        val uploadMediaFile = UploadMediaFile.create(
            UploadMediaFileType.IMAGE,
            path,
            selectedImage.uri,
            context
        )
        // Emits 1 before the upload starts so progress shows at once; later reports of 0 or less
        // are dropped by onProgress.
        uploadProgressSubject.onNext(1)
        accountRepository.uploadAvatar(uploadMediaFile, object : UploadListener {
            override fun onProgress(progress: Int) {
                if (progress > 0) {
                    uploadProgressSubject.onNext(progress)
                }
            }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    result.fold(
                        {
                            // A failed result forwards its exception to errorSubject.
                            errorSubject.onNext(it.exception!!)
                        },
                        {
                            // On success it emits the picked image and sets the avatar on the
                            // current author widget in place, without reloading the account.
                            avatarUploadedSubject.onNext(selectedImage)

                            accountItemLiveData.value?.let { accountWallItem ->
                                if (accountWallItem is WallWidget.AuthorItem) {
                                    accountWallItem.setAvatar(selectedImage)
                                }
                            }
                        }
                    )
                },
                { errorSubject.onNext(it) }
            ).let { requestTrash.trash.add(it) }
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
