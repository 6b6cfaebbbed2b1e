/*
 * Fetches group members, friends, attendees and group join requests from the repository into two
 * paged LiveData lists and combines them into one item list for the screen. Load methods replace
 * the people list, next-page methods append to it, and accept or decline change the lists in place
 * and post a bus event. Group requests are loaded first, and members follow once the last request
 * page has arrived. Friend updates from RxBus patch the matching entry. Errors go to showError,
 * and both subscription sets are cleared when the view model ends.
 */
package app.groupmembers3

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

import app.bus.FriendUpdatedEvent
import app.bus.RxBus

import eventbus.BusEvent
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxjava3.kotlin.subscribeBy as subscribeBy3
import eventbus.DiscipleEventBus
import eventbus.GroupRequestAction

import friendrequests.EventTracker

import app.host.CommentHost

import hj.PagedList

import members.MembersRepository

import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.kernel.model.value.Relationship
import uk.co.valroro.disciple.core.repository.members.model.entity.GroupMembershipRequest

import errors.ErrorMapper

class GroupMembersViewModel(
    private val membersRepository: MembersRepository,
    private val friendRequestsRepository: EventTracker,
    private val discipleEventBus: DiscipleEventBus
) : ViewModel(), CommentHost {

    private val disposables = CompositeDisposable()
    private val busDisposables = io.reactivex.rxjava3.disposables.CompositeDisposable()
    private var friendsList = MutableLiveData<PagedList<Friend>>()
    private var groupRequestsList = MutableLiveData<PagedList<GroupMembershipRequest>>()
    /**
     * Rebuilt from both lists each time: requests become FriendAction items and come first, people
     * become UserAction items after them. For example, 2 requests and 3 friends give 5 items with
     * the requests at the front, and a list not yet loaded adds nothing.
     */
    val elements: LiveData<ArrayList<GroupMemberItem>> =
        ErrorMapper.combineLatest(groupRequestsList, friendsList) { requests, friends ->
            ArrayList<GroupMemberItem>().apply {
                requests?.items?.forEach { add(GroupMemberItem.FriendAction(it)) }
                friends?.items?.forEach { add(GroupMemberItem.UserAction(it)) }
            }
        }
    override val message = MutableLiveData<CommentHost.HostMessage>()

    /**
     * The subscription lasts as long as the view model, and errors on the bus stream are dropped
     * with no message.
     */
    init {
        // RxBus is RxJava 3: its subscription is kept apart
        busDisposables.add(
            RxBus.listen(FriendUpdatedEvent::class.java).subscribeBy3(
                onError = { },
                onNext = { updateFriend(it.friend) }
            )
        )
    }

    /**
     * Replaces any loaded list, earlier pages included, subscribing on the io scheduler and
     * delivering on the main thread.
     */
    fun loadFriends() {
        disposables.add(
            membersRepository
                    .loadFriends()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onError = { showError(BasicError(it)) },
                onSuccess = { friendsList.postValue(it) }
            )
        )
    }

    /**
     * No schedulers are set here, so threading is left to the repository's stream, and the result
     * replaces the people list.
     */
    fun loadEventAttendees(eventId: String) {
        disposables.add(
            membersRepository
                    .loadEventAttendees(eventId).subscribeBy(
                onError = { showError(BasicError(it)) },
                onSuccess = { friendsList.postValue(it) }
            )
        )
    }

    fun loadGroupMembers(groupId: String) {
        disposables.add(
            membersRepository
                    .loadGroupMembers(groupId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onError = { showError(BasicError(it)) },
                onSuccess = { friendsList.postValue(it) }
            )
        )
    }

    fun loadPostMembers(postId: String) {
        disposables.add(
            membersRepository
                    .loadPostMembers(postId).subscribeBy(
                onError = { showError(BasicError(it)) },
                onSuccess = { friendsList.postValue(it) }
            )
        )
    }

    /**
     * Replaces the people list rather than appending to it; request loading calls it once no
     * request pages remain.
     */
    fun loadMoreGroupMembers(groupId: String) {
        disposables.add(
            membersRepository
                    .loadMembers(groupId).subscribeBy(
                onError = { showError(BasicError(it)) },
                onSuccess = {
                    friendsList.postValue(it)
                }
            )
        )
    }

    /**
     * Does nothing until a list with a next page exists; the loaded page is appended to the
     * current one through ErrorMapper.appendPage.
     */
    fun loadNextFriendsPage() {
        val nextPage = friendsList.value?.nextPage
        nextPage?.let {
            disposables.add(
                membersRepository
                        .loadMembersPage(it).subscribeBy(
                    onError = { showError(BasicError(it)) },
                    onSuccess = { ErrorMapper.appendPage(friendsList, it) }
                )
            )
        }
    }

    fun loadGroupFriends(groupId: String) {
        disposables.add(
            membersRepository
                    .loadGroupFriends(groupId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onError = { showError(BasicError(it)) },
                onSuccess = { friendsList.postValue(it) }
            )
        )
    }

    /**
     * Members are fetched only when the request list has no further page, so a single page with a
     * null nextPage starts the member load at once.
     */
    fun loadGroupRequests(groupId: String) {
        disposables.add(
            membersRepository.loadGroupRequests(groupId).subscribeBy(
                onError = { showError(BasicError(it)) },
                onSuccess = {
                    groupRequestsList.postValue(it)
                    // All requests are loaded, continue with the members
                    if (it.nextPage == null) {
                        loadMoreGroupMembers(groupId)
                    }
                }
            )
        )
    }

    /**
     * Keeps the same order as the first load: each appended request page checks whether it was the
     * last one and, if so, starts the member load.
     */
    fun loadNextGroupRequestsPage(groupId: String) {
        val nextPage = groupRequestsList.value?.nextPage
        nextPage?.let {
            disposables.add(
                membersRepository
                        .loadGroupRequestsPage(it).subscribeBy(
                    onError = { showError(BasicError(it)) },
                    onSuccess = {
                        ErrorMapper.appendPage(groupRequestsList, it)
                        if (it.nextPage == null) {
                            loadMoreGroupMembers(groupId)
                        }
                    }
                )
            )
        }
    }

    /**
     * Only request items are handled. Once the server call completes, the request is removed
     * locally, members are reloaded and merged so the new member appears, and an ACCEPT event is
     * posted.
     */
    fun acceptGroupRequest(groupId: String, element: GroupMemberItem) {
        if (element is GroupMemberItem.FriendAction) {
            val userId = element.request.user.id
            disposables.add(
                membersRepository
                        .acceptGroupRequest(groupId, userId).subscribeBy(
                    onError = { showError(BasicError(it)) },
                    onComplete = {
                        removeGroupRequest(element.id)
                        mergeFriendsPage(groupId)
                        discipleEventBus.post(
                            BusEvent.GroupRequestEvent(GroupRequestAction.ACCEPT, groupId, userId)
                        )
                    }
                )
            )
        }
    }

    /**
     * Like accepting, but members are not reloaded, and a DECLINE event is posted.
     */
    fun declineGroupRequest(groupId: String, element: GroupMemberItem) {
        if (element is GroupMemberItem.FriendAction) {
            val userId = element.request.user.id
            disposables.add(
                membersRepository
                        .declineGroupRequest(groupId, userId).subscribeBy(
                    onError = { showError(BasicError(it)) },
                    onComplete = {
                        removeGroupRequest(element.id)
                        discipleEventBus.post(
                            BusEvent.GroupRequestEvent(GroupRequestAction.DECLINE, groupId, userId)
                        )
                    }
                )
            )
        }
    }

    /**
     * Example: the current list holds A, B, C and the loaded list holds D, B, so the result is D,
     * B, A, C. The current nextPage is kept, so paging goes on from where it was.
     */
    private fun mergeFriendsPage(groupId: String) {
        disposables.add(
            membersRepository
                    .loadMembers(groupId).subscribeBy(
                onError = { showError(BasicError(it)) },
                onSuccess = {
                    val currentList = friendsList.value
                    val existingItems = currentList?.items ?: emptyList()
                    val newIds = it.items.map { it.id }
                    // Loaded friends first, followed by the existing ones not among them
                    val merged = it.items + existingItems.filterNot { newIds.contains(it.id) }
                    friendsList.postValue(PagedList(merged, currentList?.nextPage))
                }
            )
        )
    }

    /**
     * The matching request is dropped while nextPage is kept; if no list is loaded yet, an empty
     * list with no next page is posted.
     */
    private fun removeGroupRequest(id: String) {
        val currentList = groupRequestsList.value
        val existingItems = currentList?.items ?: emptyList()
        groupRequestsList.postValue(PagedList(existingItems.filterNot { it.id == id }, currentList?.nextPage))
    }

    /**
     * Order and size stay the same, and only entries with the same id are swapped. An id that is
     * not in the list still reposts an unchanged copy.
     */
    private fun updateFriend(friend: Friend) {
        val currentList = friendsList.value
        val existingItems = currentList?.items ?: emptyList()
        friendsList.postValue(
            PagedList(
                existingItems.map { if (it.id == friend.id) friend else it },
                currentList?.nextPage
            )
        )
    }

    /**
     * Only person items are handled. The id is parsed with toLong before anything is subscribed,
     * so an id that is not numeric throws right here. Each emission sets the friend's relationship
     * to NO_RELATION on the shared object and then reposts the list.
     */
    fun refreshRelationship(element: GroupMemberItem) {
        if (element is GroupMemberItem.UserAction) {
            disposables.add(
                friendRequestsRepository
                        .cancelFriendRequest(element.friend.id.toLong())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                    onError = { showError(BasicError(it)) },
                    onNext = { element.friend.relationship = Relationship.NO_RELATION; updateFriend(element.friend) }
                )
            )
        }
    }

    /**
     * Clearing disposes the live subscriptions of both RxJava versions, so no callback posts into
     * the LiveData after the screen is gone.
     */
    override fun onCleared() {
        disposables.clear()
        busDisposables.clear()
    }
}
