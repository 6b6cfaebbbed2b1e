/*
 * Loads up to two "new members" cards for a feed: one for this group, and one app-wide list shown
 * only on an activity-feed group when the app feature allows it. Each load runs on the io
 * scheduler, is observed on the main thread, and posts a WallWidget wrapping a reused card view
 * model into its own LiveData. Both cards share one listener, which records tracking and then
 * either emits on membersRelay or passes navigation to the feed controller. dispose stops pending
 * loads.
 */
package app.groupmembers2

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import androidx.lifecycle.MutableLiveData
import avatars.AvatarViewModel
import app.comment.view.WallWidgetController
import groups.GroupsRepository
import logging.logError
import uk.co.valroro.widgets.wall.members.OpenMembersData
import newmembers.NewMembersListener
import memberscard.MembersCardViewModel
import newmembers.toMemberItems
import io.reactivex.subjects.PublishSubject
import io.reactivex.rxkotlin.subscribeBy
import tracking.MediaType
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.repository.app.AppRepository
import uk.co.valroro.domain.members.list.MembersFragment
import tn.WallWidget

class GroupMembersViewModel(private val groupKey: String,
                            private val groupsRepository: GroupsRepository,
                            private val appRepository: AppRepository,
                            private val feedController: WallWidgetController,
                            private val postTracker: MediaType,
                            private var group: Group?) {

    private val disposables = CompositeDisposable()

    val groupNewMembersState = MutableLiveData<WallWidget>()
    val appNewMembersState = MutableLiveData<WallWidget>()

    /**
     * A PublishSubject reaches only current subscribers, so clicks made before anyone subscribes
     * are lost.
     */
    val membersRelay = PublishSubject.create<OpenMembersData>()
    private val listener = object : NewMembersListener {
        override fun onMembersClicked(data: OpenMembersData) {
            // The source comes from the group last stored by loadNewMembers; a null group is
            // tracked as GROUP.
            postTracker.trackMembersClick(if (group?.isActivityFeed == true) MediaType.Source.ACTIVITY_FEED else MediaType.Source.GROUP, MediaType.Screen.FEED)
            membersRelay.onNext(data)
        }

        override fun onAvatarClicked(avatarWidgetVm: AvatarViewModel) {
            postTracker.trackAvatarClick(if (group?.isActivityFeed == true) MediaType.Source.ACTIVITY_FEED else MediaType.Source.GROUP, MediaType.Screen.FEED)
            feedController.onNavigate(avatarWidgetVm)
        }
    }

    /**
     * Each adapter is reused on every reload, so a new result updates the same instance and then
     * posts a fresh wrapper around it.
     */
    private val groupMembersAdapter = MembersCardViewModel(listener = listener, groupKey = groupKey)
    private val appMembersAdapter = MembersCardViewModel(listener = listener, groupKey = groupKey)

    /**
     * Initializers run in order, so the listener and both adapters already exist when this first
     * load starts.
     */
    init {
        loadNewMembers(group)
    }

    fun loadNewMembers(group: Group?) {
        // Storing the group lets the listener's tracking source follow the latest group.
        this.group = group
        // With a null group or hidden new members, nothing is requested and groupNewMembersState
        // keeps its earlier value.
        if (group != null && group.isNewMembersVisible)
            disposables.add(groupsRepository.getGroupNewMembers(groupKey)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                    onError = {
                        logError(GroupMembersViewModel::class, it, "groupsRepository.getGroupNewMembers($groupKey)")
                        groupNewMembersState.postValue(null)
                    }, onSuccess = { response ->
                        val members = response.toMemberItems(groupKey, MembersFragment.MemberType.GROUP_NEW)
                        if (members.isNotEmpty()) {
                            // An empty result posts nothing, so an earlier widget stays; only an
                            // error clears it to null.
                            groupMembersAdapter.updateGroupMembers(groupKey, members, response.totalCount)
                            groupNewMembersState.postValue(WallWidget.NewMembers(groupMembersAdapter))
                        }
                    }))

        // This check is separate from the group check above, so both requests may run for the same
        // group.
        if (group != null && group.isActivityFeed && appRepository.appFeatures().areNewMembersInActivityFeedEnabled())
            disposables.add(groupsRepository.getAppNewMembers()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                    onError = {
                        appNewMembersState.postValue(null)
                        logError(GroupMembersViewModel::class, it, "groupsRepository.getAppNewMembers()")
                    }, onSuccess = { friendsWithTotalCount ->
                        val members = friendsWithTotalCount.toMemberItems(null, MembersFragment.MemberType.APP_NEW)
                        if (members.isNotEmpty()) {
                            appMembersAdapter.updateAppMembers(members, friendsWithTotalCount.totalCount)
                            appNewMembersState.postValue(WallWidget.NewMembers(appMembersAdapter))
                        }
                    }))
    }


    /**
     * clear disposes the current subscriptions but keeps the container usable, so loadNewMembers
     * can still be called afterwards.
     */
    fun dispose() = disposables.clear()
}
