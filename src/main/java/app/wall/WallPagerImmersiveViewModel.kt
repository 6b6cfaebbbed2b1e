/*
 * Backs an immersive wall that shows the posts of either a group or a hashtag; a groupOrHashtag
 * starting with "#" selects the hashtag path. The posts feature's list stream is filtered to
 * loaded results, turned into one row of items per post and posted to postRows, while its error
 * and refresh streams feed error and refresh. refresh resolves a Group: the stored one, a public
 * member group built from the hashtag, or one fetched by id. showGroup then checks membership,
 * adjusts the sort, loads posts and posts the header state. All subscriptions share one
 * CompositeDisposable, which onCleared clears.
 */
package app.wall

import app.account.AccountRepository
import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import either.getOrThrow
import groups.GroupsRepository
import hashtags.HashtagsRepository
import actionbar.ActionBarConfig
import oh.FollowAction.Action as FollowAction
import app.wall.immersive.ImmersiveItem
import app.wall.immersive.ImmersiveItemsBuilder
import app.viewmodel.Identifiable
import app.posts.PostsFeature
import resource.Resource
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import app.ui.ThemeColor
import uk.co.valroro.actionbar.LeftIconMode
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.kernel.model.value.MembershipType
import uk.co.valroro.disciple.core.kernel.model.value.UserMembership
import uk.co.valroro.disciple.core.kernel.model.value.UserRole
import uk.co.valroro.disciple.core.repository.groups.model.entity.GroupMembershipRequestsResponse
import uk.co.valroro.disciple.core.repository.posts.model.entity.Post
import uk.co.valroro.disciple.core.repository.posts.model.value.SortType

class WallPagerImmersiveViewModel(
    val application: Application,
    val accountRepository: AccountRepository,
    val hashtagsRepository: HashtagsRepository,
    val postsRepository: PostsFeature,
    val groupsRepository: GroupsRepository,
    val verticalPostFactory: ImmersiveItemsBuilder
) : ViewModel() {

    /**
     * A value starting with "#" is treated as a hashtag, and any other value as a group id.
     */
    var groupOrHashtag: String? = null
    /**
     * Set by showGroup. changeSortType dereferences it with !!, so it must be set before that
     * call.
     */
    var group: Group? = null

    private val disposables = CompositeDisposable()

    private val membershipRequests = MutableLiveData<GroupMembershipRequestsResponse>()

    val error =
        MutableLiveData<BasicError>()

    private val groupAccessDenied =
        MutableLiveData<Group>()

    private val canPost =
        MutableLiveData<kotlin.Boolean>()

    private val hottestSortEnabled =
        MutableLiveData<kotlin.Boolean>()

    private val headerState =
        MutableLiveData<ActionBarConfig>()

    /**
     * Starts at HOTTEST, and showGroup lowers it to RECENT for groups that have hottest sort
     * disabled.
     */
    var sortType: SortType = SortType.HOTTEST

    val postTextColor: Int
        get() = ThemeColor.POST_TEXT.colorInt(application)

    val postRows =
        MutableLiveData<List<List<ImmersiveItem>>>()

    /**
     * refresh is called only from the refresh-event subscription, so no posts load until the posts
     * feature emits a refresh event.
     */
    init {
        observePosts()
        postsRepository.errors()
            .subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { error.postValue(it) }
            ).addTo(disposables)
        postsRepository.refreshEvents()
            .subscribeBy(
                onError = { it.printStackTrace() },
                onNext = { refresh() }
            ).addTo(disposables)
    }

    private fun isHashtag() =
        groupOrHashtag?.startsWith("#") ?: false

    private fun isGroupHidden() =
        group?.isHidden ?: false

    fun hasMore() =
        postsRepository.hasMore()

    fun applyPostTextColor() {
        postsRepository.applyTextColor(postTextColor)
    }

    private fun isPostItem(it: Resource<*>) =
        it is Resource.Success<*> || it is Resource.Loaded<*>

    /**
     * Keeps only the Post entries and turns each into its row of items, dropping any other
     * Identifiable; for example, three posts and one other item give three rows.
     */
    private fun mapToRows(it: Resource<*>): List<List<ImmersiveItem>> =
        (it.data as Iterable<Identifiable>)
            .mapNotNull { post ->
                if (post is Post) {
                    verticalPostFactory.buildItems(post)
                } else {
                    null
                }
            }

    private fun observePosts() {
        // distinctUntilChanged stops an equal list of rows from being posted again.
        val posts = postsRepository.listData()
            .filter(this::isPostItem)
            .ofType(Resource::class.java)
            .map(this::mapToRows)
            .distinctUntilChanged()

        posts.subscribeBy(
            onError = { it.printStackTrace() },
            onNext = { postRows.postValue(it) }
        ).addTo(disposables)
    }

    private fun loadFollowState() {
        val followedHashtags = hashtagsRepository.getFollowedHashtags()
            .map { it.getOrThrow() }

        followedHashtags.subscribeBy(
            onError = { it.printStackTrace() },
            onNext = { hashtags ->
                if (isHashtag()) {
                    // A hashtag counts as followed only when a followed hashtag's text equals
                    // groupOrHashtag exactly, leading "#" included; the header then offers
                    // UNFOLLOW, and otherwise FOLLOW.
                    val isFollow = hashtags.any { it.text == groupOrHashtag }
                    val followAction = if (isFollow) FollowAction.UNFOLLOW else FollowAction.FOLLOW
                    headerState.postValue(ActionBarConfig.FollowState(groupOrHashtag.orEmpty(), followAction))
                }
            }
        ).addTo(disposables)
    }

    fun loadMembershipRequests() {
        // Does nothing while groupOrHashtag is null.
        val id = groupOrHashtag ?: return
        groupsRepository.getMembershipRequests(id)
            .subscribeBy(
                onError = { error.postValue(BasicError(it)) },
                onSuccess = { membershipRequests.postValue(it) }
            ).addTo(disposables)
    }

    private fun refresh() {
        groupsRepository.refreshGroups().addTo(disposables)
        // A known group is shown again as it is. Without one, a hashtag gets a built group, and
        // any other value is fetched by id.
        group?.let { showGroup(it) } ?: run {
            if (isHashtag()) {
                // A hashtag wall is shown as a public group the user is a member of
                showGroup(
                    Group(
                        id = groupOrHashtag,
                        title = groupOrHashtag,
                        membershipType = MembershipType.PUBLIC,
                        isDefault = false,
                        userMembership = UserMembership.MEMBER,
                        isFeatured = false,
                        isMuted = false
                    )
                )
            } else {
                requestGroup()
            }
        }
    }

    /**
     * For a hashtag, posts are loaded by the group's id, which is the hashtag text itself; a
     * hidden group needs no id; any other group is loaded with the sort type and
     * userSelectedHashtagId, which defaults to 0.
     */
    fun changeSortType(sortType: SortType, userSelectedHashtagId: Int = 0) {
        this.sortType = sortType
        if (isHashtag()) {
            postsRepository.loadHashtagPosts(group!!.id!!, postTextColor)
        } else if (group!!.isHidden) {
            postsRepository.loadHiddenGroupPosts(postTextColor)
        } else {
            postsRepository.loadGroupPosts(group!!.id!!, sortType, "", postTextColor, userSelectedHashtagId)
        }
    }

    private fun requestGroup() {
        // A failure is logged and posted to error; a success goes to showGroup.
        val id = groupOrHashtag ?: return
        groupsRepository.getGroup(id)
            .subscribeBy(
                onError = { error ->
                    Log.e(TAG, "Failed to requestGroup", error)
                    this.error.postValue(BasicError(error))
                },
                onSuccess = { group -> showGroup(group) }
            ).addTo(disposables)
    }

    private fun showGroup(newGroup: Group) {
        group = newGroup
        // Membership requests are loaded only for private groups where the user's role is admin.
        if (newGroup.membershipType === MembershipType.PRIVATE) {
            if (group?.userRole == UserRole.ADMIN) {
                loadMembershipRequests()
            }
        }

        val account = accountRepository.getCurrentAccount()

        // NOT_MEMBER and REQUESTED send the group to groupAccessDenied and load no posts; any
        // other membership proceeds.
        if (newGroup.userMembership !== UserMembership.NOT_MEMBER && newGroup.userMembership !== UserMembership.REQUESTED) {
            // Posting needs a current account that can post in this group, and it is always off on
            // hashtag walls.
            canPost.postValue((account != null) && account.canPost(newGroup) && !isHashtag())
            hottestSortEnabled.postValue(newGroup.hottestSortEnabled)

            // For example, a group with hottest sort disabled and sortType HOTTEST loads with
            // RECENT, and sortType stays RECENT afterwards.
            if (!newGroup.hottestSortEnabled && sortType === SortType.HOTTEST) {
                sortType = SortType.RECENT
            }

            changeSortType(sortType)

            // The header first shows the hashtag with no follow action; loadFollowState replaces
            // it once the followed hashtags arrive.
            if (isHashtag()) {
                headerState.postValue(
                    ActionBarConfig.FollowState(groupOrHashtag.orEmpty(), FollowAction.NONE)
                )
                loadFollowState()
            } else {
                val groupTitle = newGroup.title ?: ""
                // Options appear only for groups the user can manage that are not hidden.
                val showOptions = newGroup.canManage && (group?.isHidden != true)
                headerState.postValue(
                    ActionBarConfig.GroupConfig(
                        groupTitle, showOptions, LeftIconMode.NONE,
                        isGroupHidden()
                    )
                )
            }
        } else {
            groupAccessDenied.postValue(newGroup)
        }
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }

    companion object {
        private const val TAG = "WallPagerImmersiveVM"
    }
}
