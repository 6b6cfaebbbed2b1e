package account.wall

import androidx.lifecycle.MutableLiveData
import app.comment.view.WallWidgetController
import app.disposables.Disposer
import app.groupmembers2.ActionBarViewModel
import app.groupmembers2.EmailDigestViewModel
import app.groupmembers2.GroupFeedViewModel
import app.groupmembers2.GroupHeaderViewModel
import app.groupmembers2.GroupListViewModel
import app.groupmembers2.GroupMembersViewModel
import app.groupmembers2.GroupWallViewModel
import app.groupmembers2.InviteWallPresenter
import app.groupmembers2.PostTextViewModel
import app.host.CommentHost
import app.storage.LocalDataStorage
import app.subscription.SubscriptionRepository
import eventbus.DiscipleEventBus
import groups.GroupsRepository
import io.reactivex.subjects.PublishSubject
import app.account.AccountRepository
import subscription.SubscriptionViewModel
import uk.co.valroro.disciple.core.kernel.model.entity.Group

/**
 * A member's wall (their own, or another member's): their posts under their profile's rows.
 * Subclasses say which rows the wall shows (wallItems) and how the profile loads ([loadData], [reload]).
 */
abstract class BaseAccountViewModel(
    subscriptionRepository: SubscriptionRepository,
    groupsRepository: GroupsRepository,
    accountRepository: AccountRepository,
    discipleEventBus: DiscipleEventBus,
    localDataStorage: LocalDataStorage,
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
    requestTrash: Disposer,
    groupKey: String,
    val isFollowable: Boolean,
    group: Group?
) : GroupFeedViewModel(
    groupKey.ifEmpty { null }, group, groupsRepository, null, subscriptionVM, feedController as PostActions, postsSubVM, membersCardSubVM,
    digestEmailCardSubVM, groupsCardSubVM, actionbarSubVM, inviteCardSubVM, groupHeaderSubVM, groupRequestMembershipSubVm, messagePipe, requestTrash, { false }
) {
    /** The member's followers or followings to list: their id and name. */
    val followersSubject: PublishSubject<Pair<String, String>> = PublishSubject.create()
    val followingSubject: PublishSubject<Pair<String, String>> = PublishSubject.create()
    /** The member followed, whose name the screen asks to turn notifications on for. */
    val enableNotificationsSubject: PublishSubject<String> = PublishSubject.create()

    /** Whether the profile is loading. */
    val feedLoadTrigger = MutableLiveData<Boolean>()

    abstract fun loadData()

    open fun reload() = loadData()

    fun posts() = postsSubVm

    fun loading() = feedLoadTrigger

    fun prepareLoad() = resetFeedStates()

    /** Clears what an earlier load told the member. */
    fun resetFeedStates() = messagePipeHandler.reset()

    /** Shows a failure to the member. */
    val errorHandler = ErrorHandler()

    inner class ErrorHandler {
        fun handle(error: Throwable) = messagePipeHandler(error)
    }

    override fun start() = reloadFeed()

    override fun refresh() = reload()

    /** The first load: the profile and its posts. */
    override fun reloadFeed() = loadData()
}
