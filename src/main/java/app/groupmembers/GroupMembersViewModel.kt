/*
 * Drives a group members screen. Loading a group by key publishes the group, then starts up to
 * three separate list loads for admins, new members and members. Each load posts a members-widget
 * view model only when its mapped list is non-empty. Cancelling a request, joining and leaving
 * each post a LiveData result and send a GroupMembership event on the shared bus when they
 * succeed. A failure of these actions or of the group load posts a close request instead. Every
 * subscription goes into one CompositeDisposable, and two inner listeners turn widget clicks into
 * Event values.
 */
package app.groupmembers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import eventbus.BusEvent
import eventbus.DiscipleEventBus
import eventbus.MembershipAction
import groups.GroupsRepository
import members.MembersRepository
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import events.Event
import io.reactivex.disposables.CompositeDisposable
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.kernel.model.value.MembershipType
import uk.co.valroro.disciple.core.kernel.model.value.UserMembership
import uk.co.valroro.domain.members.list.MembersFragment
import tracking.PostTracker as PostAnalyticsTracker
import avatars.AvatarViewModel
import newmembers.NewMembersListener as MemberClickListener
import uk.co.valroro.widgets.wall.members.OpenMembersData as MemberData
import memberscard.MembersCardViewModel as MembersWidgetVm
import newmembers.toMemberItems as toMembers

class GroupMembersViewModel(
    private val membersRepository: MembersRepository,
    private val groupsRepository: GroupsRepository,
    private val postTracker: PostAnalyticsTracker,
    private val discipleEventBus: DiscipleEventBus
) : ViewModel() {

    /**
     * Holds every subscription made here, including the one from observeLeaveGroup, so that
     * onCleared can end all of them together.
     */
    private val disposables = CompositeDisposable()

    val groupInfo = MutableLiveData<Group>()
    val cancelledGroupKey = MutableLiveData<String>()
    val joinedGroup = MutableLiveData<Group>()
    val leftGroupKey = MutableLiveData<String>()

    val closeRequest = MutableLiveData<Boolean>()
    val adminsState = MutableLiveData<MembersWidgetVm>()
    val newMembersState = MutableLiveData<MembersWidgetVm>()
    val membersState = MutableLiveData<MembersWidgetVm>()
    val avatarClickEvent = MutableLiveData<Event<String>>()
    val memberClickEvent = MutableLiveData<Event<MemberData>>()
    val memberPreviewEvent = MutableLiveData<Event<MemberData>>()

    /**
     * The admins widget gets avatarListener, which tracks clicks. Both member lists share
     * previewListener.
     */
    private val avatarListener = AvatarListener()
    private val previewListener = PreviewListener()

    /**
     * The three list loads read the fetched Group's flags and key, so they start only after
     * getGroup succeeds. If getGroup fails, the screen is asked to close.
     */
    fun loadGroup(groupKey: String) {
        groupsRepository.getGroup(groupKey)
            .subscribeBy(onError = { requestClose() }, onSuccess = { group ->
                groupInfo.postValue(group)
                loadAdmins(group)
                loadNewMembers(group)
                loadGroupMembers(group)
            })
            .addTo(disposables)
    }

    /**
     * The first lambda handles errors and the second handles success. On success the key is posted
     * locally and also broadcast as a CANCEL membership event.
     */
    fun cancelMembership(groupKey: String) {
        membersRepository.cancelMembershipRequest(groupKey)
            .subscribeBy(
                { requestClose() },
                {
                    cancelledGroupKey.postValue(groupKey)
                    discipleEventBus.post(BusEvent.GroupMembership(MembershipAction.CANCEL, groupKey))
                }
            )
            .addTo(disposables)
    }

    fun joinGroup(groupKey: String) {
        // Joins with an empty second argument. The bus event carries the key passed in, not the
        // key of the returned group.
        membersRepository.joinGroup(groupKey, "")
            .subscribeBy(
                { requestClose() },
                { group ->
                    joinedGroup.postValue(group)
                    discipleEventBus.post(BusEvent.GroupMembership(MembershipAction.JOIN, groupKey))
                }
            )
            .addTo(disposables)
    }

    fun leaveGroup(groupKey: String) {
        membersRepository.leaveGroup(groupKey)
            .subscribeBy(
                { requestClose() },
                {
                    // clearGroups is called before observeLeaveGroup subscribes, and that
                    // subscription is kept in disposables so it ends with this ViewModel.
                    groupsRepository.clearGroups()
                    groupsRepository.observeLeaveGroup().addTo(disposables)

                    leftGroupKey.postValue(groupKey)
                    discipleEventBus.post(BusEvent.GroupMembership(MembershipAction.LEAVE, groupKey))
                }
            )
            .addTo(disposables)
    }

    /**
     * postValue lets any thread call this, including the Rx error callbacks above.
     */
    fun requestClose() {
        closeRequest.postValue(true)
    }

    override fun onCleared() {
        disposables.clear()
    }

    private fun loadAdmins(group: Group) {
        // When the group reports no admins, nothing is loaded and adminsState keeps whatever value
        // it last held.
        if (!group.hasAdmins) return

        // The key is asserted non-null, so a Group without a key throws here, inside the getGroup
        // success callback.
        val groupKey = group.key!!
        val adminsObservable = groupsRepository.getGroupAdmins(groupKey)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

        // The error handler is empty, so a failed admin fetch only leaves the widget without a
        // value. It does not close the screen.
        adminsObservable.subscribeBy({ }) { admins ->
            val newMembers = admins.toMembers(groupKey, MembersFragment.MemberType.ADMINS)
            // An empty mapped list posts nothing, so the widget never receives an empty model.
            if (newMembers.isNotEmpty()) {
                val adminsVm = MembersWidgetVm(listener = avatarListener, groupKey = groupKey)
                // totalCount is passed apart from the mapped list, so the widget can show a total
                // that differs from the number of items it holds.
                adminsVm.setAdmins(groupKey, newMembers, admins.totalCount)
                adminsState.postValue(adminsVm)
            }
        }.addTo(disposables)
    }

    private fun loadGroupMembers(group: Group) {
        // The list is skipped only for PRIVATE groups where the user is not a MEMBER. A PRIVATE
        // group with MEMBER still loads, and any other membership type always loads.
        if (group.membershipType == MembershipType.PRIVATE && group.userMembership != UserMembership.MEMBER) {
            return
        }

        val groupKey = group.key!!
        val membersObservable = groupsRepository.getGroupMembers(groupKey)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

        membersObservable.subscribeBy({ }) { members ->
            val newMembers = members.toMembers(groupKey, MembersFragment.MemberType.GROUP)
            if (newMembers.isNotEmpty()) {
                // Uses previewListener, so a click posts to memberPreviewEvent rather than
                // memberClickEvent, and nothing is tracked.
                val membersVm = MembersWidgetVm(listener = previewListener, groupKey = groupKey)
                membersVm.setGroupMembers(groupKey, newMembers, members.totalCount)
                membersState.postValue(membersVm)
            }
        }.addTo(disposables)
    }

    private fun loadNewMembers(group: Group) {
        if (!group.hasNewMembers) return

        val groupKey = group.key!!

        val newMembersObservable = groupsRepository.getGroupNewMembers(groupKey)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

        newMembersObservable.subscribeBy({ }) { members ->
            val newMembers = members.toMembers(groupKey, MembersFragment.MemberType.GROUP_NEW)
            if (newMembers.isNotEmpty()) {
                val membersVm = MembersWidgetVm(listener = previewListener, groupKey = groupKey)
                membersVm.setNewMembers(groupKey, newMembers, members.totalCount)
                newMembersState.postValue(membersVm)
            }
        }.addTo(disposables)
    }

    /**
     * Serves both member lists. A members click posts its data as a preview event, and an avatar
     * click posts the user id.
     */
    inner class PreviewListener : MemberClickListener {
        override fun onMembersClicked(data: MemberData) {
            memberPreviewEvent.postValue(Event(data))
        }

        override fun onAvatarClicked(avatarWidgetVm: AvatarViewModel) {
            // An avatar with no user id posts no event.
            avatarWidgetVm.userId()?.let { key ->
                avatarClickEvent.postValue(Event(key))
            }
        }
    }

    /**
     * Serves the admins widget. Before posting, it records trackTap for a members click and
     * trackClick for an avatar click, both with GROUP and MORE_INFO.
     */
    inner class AvatarListener : MemberClickListener {
        override fun onMembersClicked(data: MemberData) {
            postTracker.trackTap(PostAnalyticsTracker.Source.GROUP, PostAnalyticsTracker.Action.MORE_INFO)
            memberClickEvent.postValue(Event(data))
        }

        override fun onAvatarClicked(avatarWidgetVm: AvatarViewModel) {
            postTracker.trackClick(PostAnalyticsTracker.Source.GROUP, PostAnalyticsTracker.Action.MORE_INFO)
            avatarWidgetVm.userId()?.let { key ->
                avatarClickEvent.postValue(Event(key))
            }
        }
    }

    companion object
}
