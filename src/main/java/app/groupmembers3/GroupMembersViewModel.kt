package app.groupmembers3

import androidx.lifecycle.LiveData
import androidx.lifecycle.k0_2
import androidx.lifecycle.v_2

import bm.FriendUpdatedEvent
import bm.RxBus

import cj.BusEvent
import cj.DiscipleEventBus
import cj.GroupRequestAction

import dk.EventTracker

import gj.CommentHost

import hj.PagedList

import mk.Navigator

import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.kernel.model.value.Relationship
import uk.co.valroro.disciple.core.repository.members.model.entity.GroupMembershipRequest

import aj.ErrorMapper

class GroupMembersViewModel(
    private val membersRepository: Navigator,
    private val friendRequestsRepository: EventTracker,
    private val discipleEventBus: DiscipleEventBus
) : k0_2(), CommentHost {

    private val disposables = sd.b_2()
    private var friendsList = v_2<PagedList<Friend>>()
    private var groupRequestsList = v_2<PagedList<GroupMembershipRequest>>()
    val elements: LiveData<ArrayList<GroupMemberItem>> =
        ErrorMapper.combineLatest(groupRequestsList, friendsList) { requests, friends ->
            ArrayList<GroupMemberItem>().apply {
                requests?.items?.forEach { add(GroupMemberItem.FriendAction(it)) }
                friends?.items?.forEach { add(GroupMemberItem.UserAction(it)) }
            }
        }
    override val message = v_2<CommentHost.HostMessage>()

    init {
        ne.a_2.a(
            ne.d_2.j(
                RxBus.listen(FriendUpdatedEvent::class.java),
                onError = { },
                onNext = { updateFriend(it.friend) }
            ),
            disposables
        )
    }

    fun loadFriends() {
        ne.a_2.a(
            ne.d_2.g(
                membersRepository
                    .loadFriends()
                    .z(oe.a_2.c())
                    .t(rd.a_2.a()),
                onError = { showError(BasicError(it)) },
                onSuccess = { friendsList.m(it) }
            ),
            disposables
        )
    }

    fun loadEventAttendees(eventId: String) {
        ne.a_2.a(
            ne.d_2.g(
                membersRepository
                    .loadEventAttendees(eventId),
                onError = { showError(BasicError(it)) },
                onSuccess = { friendsList.m(it) }
            ),
            disposables
        )
    }

    fun loadGroupMembers(groupId: String) {
        ne.a_2.a(
            ne.d_2.g(
                membersRepository
                    .loadGroupMembers(groupId)
                    .z(oe.a_2.c())
                    .t(rd.a_2.a()),
                onError = { showError(BasicError(it)) },
                onSuccess = { friendsList.m(it) }
            ),
            disposables
        )
    }

    fun loadPostMembers(postId: String) {
        ne.a_2.a(
            ne.d_2.g(
                membersRepository
                    .loadPostMembers(postId),
                onError = { showError(BasicError(it)) },
                onSuccess = { friendsList.m(it) }
            ),
            disposables
        )
    }

    fun loadMoreGroupMembers(groupId: String) {
        ne.a_2.a(
            ne.d_2.g(
                membersRepository
                    .loadMembers(groupId),
                onError = { showError(BasicError(it)) },
                onSuccess = {
                    friendsList.m(it)
                }
            ),
            disposables
        )
    }

    fun loadNextFriendsPage() {
        val nextPage = friendsList.f()?.nextPage
        nextPage?.let {
            ne.a_2.a(
                ne.d_2.g(
                    membersRepository
                        .loadMembersPage(it),
                    onError = { showError(BasicError(it)) },
                    onSuccess = { ErrorMapper.appendPage(friendsList, it) }
                ),
                disposables
            )
        }
    }

    fun loadGroupFriends(groupId: String) {
        ne.a_2.a(
            ne.d_2.g(
                membersRepository
                    .loadGroupFriends(groupId)
                    .z(oe.a_2.c())
                    .t(rd.a_2.a()),
                onError = { showError(BasicError(it)) },
                onSuccess = { friendsList.m(it) }
            ),
            disposables
        )
    }

    fun loadGroupRequests(groupId: String) {
        ne.a_2.a(
            ne.d_2.g(
                membersRepository.loadGroupRequests(groupId),
                onError = { showError(BasicError(it)) },
                onSuccess = {
                    groupRequestsList.m(it)
                    // All requests are loaded, continue with the members
                    if (it.nextPage == null) {
                        loadMoreGroupMembers(groupId)
                    }
                }
            ),
            disposables
        )
    }

    fun loadNextGroupRequestsPage(groupId: String) {
        val nextPage = groupRequestsList.f()?.nextPage
        nextPage?.let {
            ne.a_2.a(
                ne.d_2.g(
                    membersRepository
                        .loadGroupRequestsPage(it),
                    onError = { showError(BasicError(it)) },
                    onSuccess = {
                        ErrorMapper.appendPage(groupRequestsList, it)
                        if (it.nextPage == null) {
                            loadMoreGroupMembers(groupId)
                        }
                    }
                ),
                disposables
            )
        }
    }

    fun acceptGroupRequest(groupId: String, element: GroupMemberItem) {
        if (element is GroupMemberItem.FriendAction) {
            val userId = element.request.user.id
            ne.a_2.a(
                ne.d_2.d(
                    membersRepository
                        .acceptGroupRequest(groupId, userId),
                    onError = { showError(BasicError(it)) },
                    onComplete = {
                        removeGroupRequest(element.id)
                        mergeFriendsPage(groupId)
                        discipleEventBus.send(
                            BusEvent.GroupRequestEvent(GroupRequestAction.ACCEPT, groupId, userId)
                        )
                    }
                ),
                disposables
            )
        }
    }

    fun declineGroupRequest(groupId: String, element: GroupMemberItem) {
        if (element is GroupMemberItem.FriendAction) {
            val userId = element.request.user.id
            ne.a_2.a(
                ne.d_2.d(
                    membersRepository
                        .declineGroupRequest(groupId, userId),
                    onError = { showError(BasicError(it)) },
                    onComplete = {
                        removeGroupRequest(element.id)
                        discipleEventBus.send(
                            BusEvent.GroupRequestEvent(GroupRequestAction.DECLINE, groupId, userId)
                        )
                    }
                ),
                disposables
            )
        }
    }

    private fun mergeFriendsPage(groupId: String) {
        ne.a_2.a(
            ne.d_2.g(
                membersRepository
                    .loadMembers(groupId),
                onError = { showError(BasicError(it)) },
                onSuccess = {
                    val currentList = friendsList.f()
                    val existingItems = currentList?.items ?: emptyList()
                    val newIds = it.items.map { it.id }
                    // Loaded friends first, followed by the existing ones not among them
                    val merged = it.items + existingItems.filterNot { newIds.contains(it.id) }
                    friendsList.m(PagedList(merged, currentList?.nextPage))
                }
            ),
            disposables
        )
    }

    private fun removeGroupRequest(id: String) {
        val currentList = groupRequestsList.f()
        val existingItems = currentList?.items ?: emptyList()
        groupRequestsList.m(PagedList(existingItems.filterNot { it.id == id }, currentList?.nextPage))
    }

    private fun updateFriend(friend: Friend) {
        val currentList = friendsList.f()
        val existingItems = currentList?.items ?: emptyList()
        friendsList.m(
            PagedList(
                existingItems.map { if (it.id == friend.id) friend else it },
                currentList?.nextPage
            )
        )
    }

    fun refreshRelationship(element: GroupMemberItem) {
        if (element is GroupMemberItem.UserAction) {
            ne.a_2.a(
                ne.d_2.j(
                    friendRequestsRepository
                        .cancelFriendRequest(element.friend.id.toLong())
                        .u0(oe.a_2.c())
                        .g0(rd.a_2.a()),
                    onError = { showError(BasicError(it)) },
                    onNext = { element.friend.relationship = Relationship.NO_RELATION; updateFriend(element.friend) }
                ),
                disposables
            )
        }
    }

    override fun s() {
        disposables.e()
    }
}
