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
import extensions.combineLatest
import extensions.getOrThrow
import extensions.hasNoValue
import groups.GroupsRepository
import imagepicker.PickResult
import app.host.CommentHost
import ne.a
import ne.g
import ne.j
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
import wall.WallItem
import wall.insertItem
import wall.insertOptionalItem

/**
 * Shows an account's own wall: an author item at the top, optional badge and action bar items,
 * then that user's posts. The account comes from the repository's cached current account when
 * present, otherwise from a fetch.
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

    val sendMessageSubject = PublishSubject.M0<Pair<String, String>>()
    val viewProfileSubject = PublishSubject.M0<Pair<String, String>>()
    val accountSubject = PublishSubject.M0<Account>()
    val customFieldValueSubject = PublishSubject.M0<String>()
    val uploadProgressSubject = PublishSubject.M0<Int>()

    val avatarUploadedSubject = PublishSubject.M0<PickResult>()
    val errorSubject = PublishSubject.M0<Throwable>()
    val conversationSubject = PublishSubject.M0<Conversation>()
    val badgeSelectedSubject = PublishSubject.M0<BadgeViewItem>()
    val customFieldChangedSubject = PublishSubject.M0<Pair<String, String>>()
    val bannerSubject = PublishSubject.M0<String>()
    val userIdSubject = PublishSubject.M0<String>()
    val retrySubject = PublishSubject.M0<String>()

    private val accountLiveData = MutableLiveData<Account>()
    val customUserFieldsLiveData = MutableLiveData<ArrayList<CustomUserField>>()
    val badgesLiveData = MutableLiveData<BadgesResponse>()

    /**
     * Gives an empty list until custom fields have loaded, so callers never get null.
     */
    val customUserFields: ArrayList<CustomUserField>
        get() = customUserFieldsLiveData.f() ?: arrayListOf()

    /**
     * Empty until an account is set, or when the account has no custom values.
     */
    val customValues: ArrayList<CustomValue>
        get() = accountLiveData.f()?.customValues ?: arrayListOf()

    private val accountItemLiveData = accountLiveData.map { account ->
        account.buildAccountItem()
    }

    private val actionBarItemLiveData = combineLatest(
        accountLiveData,
        customUserFieldsLiveData,
        ActionBarItemMapper(actionbarSubVM, this)
    )

    /**
     * A response with no badges maps to null, so no badges item is shown rather than an empty one.
     */
    val badgesItemLiveData = badgesLiveData.map { badges ->
        if (badges.badges.isNotEmpty()) badges.badges.buildBadgesItem() else null
    }

    /**
     * The author item always sits at index 0. Both optional items target index 1, and the badges
     * insert is applied last.
     */
    private val items = postsSubVM.postItems()
        .insertItem(accountItemLiveData, 0, false)
        .insertOptionalItem(actionBarItemLiveData, 1)
        .insertOptionalItem(badgesItemLiveData, 1)

    override fun wallItems(): LiveData<List<WallItem>> {
        return items
    }

    /**
     * A cached current account is shown at once and its posts and badges load without a network
     * fetch. Only when there is no cached account and nothing is shown yet is the account fetched.
     */
    override fun loadData() {
        prepareLoad()
        loading().m(true)
        accountRepository.currentAccount?.let { account ->
            accountLiveData.m(account)
            loadPosts(account.id, PAGE_SIZE)
            loadBadges(account.id)
        } ?: run {
            if (accountLiveData.hasNoValue()) {
                loadAccount()
            }
        }
        // Custom fields load once per view model here. Use reload() to fetch them again.
        if (customUserFieldsLiveData.hasNoValue()) {
            loadCustomFields()
        }
    }

    /**
     * Always fetches again, even when data is already present.
     */
    override fun reload() {
        loadAccount()
        loadCustomFields()
    }

    fun loadPosts(userId: String, page: Int) {
        posts().loadUserPosts(userId, page)
    }

    private fun List<Badge>.buildBadgesItem(): WallItem {
        val profileBadgesViewModel = ProfileBadgesViewModel(badgesListener).apply { updateBadges(this@buildBadgesItem) }
        return WallItem.BadgesItem(profileBadgesViewModel)
    }

    private fun Account.buildAccountItem(): WallItem {
        return WallItem.AuthorItem(AuthorWidgetViewModel(id, authorWidgetListener)).apply {
            bind(this@buildAccountItem, appRepository.isMessagingEnabled)
        }
    }

    fun buildCustomFieldsItem(
        customValues: ArrayList<CustomValue>,
        customUserFields: ArrayList<CustomUserField>
    ): WallItem.CustomFieldsItem {

        return WallItem.CustomFieldsItem(CustomFieldsWidgetViewModel(customFieldsListener)).apply {
            bind(
                customUserFields,
                customValues,
                appRepository.urlIcons()
            )
        }
    }

    /**
     * On success the account is set before the dependent loads start. Custom fields, badges and
     * posts then all load for the returned account's id.
     */
    open fun loadAccount() {
        accountRepository.fetchAccount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .g(
                {
                    Log.e("AccountWallFragmentV2VM", "loadAccount()", it)
                    errorMessage().k(R.string.cant_load_user_profile)
                },
                { account ->
                    accountLiveData.m(account)
                    loadCustomFields()
                    loadBadges(account.id)
                    loadPosts(account.id, PAGE_SIZE)
                }
            ).a(requestTrash.trash)
    }

    /**
     * Each response replaces the badges shown, including with an empty list.
     */
    fun loadBadges(userId: String) {
        accountRepository.getBadges(userId).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .c0 { it.getOrThrow() }
            .j(
                { it.printStackTrace() },
                onNext = {
                    badgesLiveData.m(it)
                    // The badge whose key matches this profile is selected straight away
                    it.badges.firstOrNull { badge ->
                        badge.key?.equals(groupId, true) ?: false
                    }?.let { badge ->
                        val badgeItem = BadgeViewItem(badge.name.orEmpty(), badge.svgUrl, badge.description)
                        badgeSelectedSubject.e(badgeItem)
                    }
                }
            ).a(requestTrash.trash)
    }

    /**
     * Failures are only printed, so the fields keep their last value and the wall shows no error.
     */
    fun loadCustomFields() {
        accountRepository.fetchCustomUserFields().subscribeOn(Schedulers.io())
            .c0 { it.getOrThrow() }
            .j(
                { it.printStackTrace() },
                onNext = {
                    customUserFieldsLiveData.m(it)
                }
            ).a(requestTrash.trash)
    }

    private val authorWidgetListener = object : AuthorWidgetListener {
        override fun onAuthorClicked(authorWidgetVM: AuthorWidgetViewModel) {
            accountLiveData.f()?.let {
                accountSubject.e(it)
            }
        }

        override fun onSendMessageClicked(authorWidgetVM: AuthorWidgetViewModel) {
            accountLiveData.f()?.let {
                sendMessageSubject.e(Pair(it.id, it.username))
            }
        }

        override fun onViewProfileClicked(authorWidgetVM: AuthorWidgetViewModel) {
            accountLiveData.f()?.let {
                viewProfileSubject.e(Pair(it.id, it.username))
            }
        }
    }

    private val customFieldsListener = object : CustomFieldsListener {
        override fun onFieldChanged(
            customFieldsWidgetVM: CustomFieldsWidgetViewModel,
            name: String,
            value: String
        ) {
            customFieldChangedSubject.e(Pair(name, value))
        }

        // The click is passed on only once an account has loaded.
        override fun onValueClicked(customFieldsWidgetVM: CustomFieldsWidgetViewModel, value: String) {
            accountLiveData.f()?.let {
                customFieldValueSubject.e(value)
            }
        }
    }

    private val badgesListener = object : BadgesListener {
        override fun onBadgeClicked(
            badgesSectionWidgetVM: ProfileBadgesViewModel,
            badge: BadgeViewItem
        ) {
            badgeSelectedSubject.e(badge)
        }
    }

    /**
     * Does nothing when the repository has no cached account, so the shown account is kept.
     */
    fun refreshAccount() {
        accountRepository.currentAccount?.let {
            accountLiveData.m(it)
        }
    }

    fun uploadAvatar(selectedImage: PickResult, context: Context) {
        // A pick without a file path is dropped silently, with no progress or error emitted.
        val path = selectedImage.path ?: return
        val uploadMediaFile = UploadMediaFile.create(
            UploadMediaFileType.IMAGE,
            path,
            selectedImage.uri,
            context
        )
        // Emits 1 straight away so progress shows before the first callback.
        uploadProgressSubject.e(1)
        accountRepository.uploadAvatar(uploadMediaFile, object : UploadListener {
            override fun onProgress(progress: Int) {
                // Zero and negative values are skipped, so a starting report of 0 never replaces
                // the 1 emitted above.
                if (progress > 0) {
                    uploadProgressSubject.e(progress)
                }
            }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    result.fold(
                        {
                            errorSubject.e(it.exception!!)
                        },
                        {
                            avatarUploadedSubject.e(selectedImage)

                            // The avatar is updated in the existing author item instead of
                            // refetching the account. Nothing changes if no author item has been
                            // built yet.
                            accountItemLiveData.f()?.let { accountWallItem ->
                                if (accountWallItem is WallItem.AuthorItem) {
                                    accountWallItem.setAvatar(selectedImage)
                                }
                            }
                        }
                    )
                },
                { errorSubject.e(it) }
            ).let { requestTrash.add(it) }
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
