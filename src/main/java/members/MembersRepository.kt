/*
 * MembersRepositoryImpl turns each MembersService call into what the members screen uses. List
 * calls go through members or requests, which map a page's items and its meta.next address into a
 * PagedList. Action calls go through onMain. Every Single or Completable it returns subscribes on
 * the io scheduler and delivers on the main thread, so subscribers may touch views directly. A
 * first page comes from an id-based call, and each later page comes from a *Page method given the
 * next address that an earlier page carried.
 */
package members

import hj.PagedList
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.repository.members.model.entity.GroupMembershipRequest

/** The lists of members that the members screen shows, page by page. The answers come on the main thread. */
interface MembersRepository {
    fun loadFriends(): Single<PagedList<Friend>>
    fun loadEventAttendees(eventId: String): Single<PagedList<Friend>>
    fun loadGroupMembers(groupId: String): Single<PagedList<Friend>>
    fun loadPostMembers(postId: String): Single<PagedList<Friend>>
    fun loadMembers(groupId: String): Single<PagedList<Friend>>
    /**
     * The url is fetched as it stands, as an address the backend gave in meta.next. It serves the
     * pages of every member list above, not of one in particular.
     */
    fun loadMembersPage(url: String): Single<PagedList<Friend>>
    fun loadGroupFriends(groupId: String): Single<PagedList<Friend>>
    fun loadGroupRequests(groupId: String): Single<PagedList<GroupMembershipRequest>>
    fun loadGroupRequestsPage(url: String): Single<PagedList<GroupMembershipRequest>>
    fun acceptGroupRequest(groupId: String, userId: String): Completable
    fun declineGroupRequest(groupId: String, userId: String): Completable

    /** Joins group [groupKey] ([message] to its admins where it takes a request): the group as the member now stands in it. */
    fun joinGroup(groupKey: String, message: String): Single<uk.co.valroro.disciple.core.kernel.model.entity.Group>
    fun leaveGroup(groupKey: String): Completable
    /** Takes back the member's request to join group [groupKey]. */
    fun cancelMembershipRequest(groupKey: String): Completable
    /** The directory's members that match [params], from the first page, or from the page at [url]. */
    fun search(params: Map<String, String>, url: String?): Single<uk.co.valroro.disciple.core.repository.members.model.entity.MembersSearchResponse>
}

class MembersRepositoryImpl(private val membersService: MembersService) : MembersRepository {
    override fun loadFriends() = members(membersService.members())
    override fun loadEventAttendees(eventId: String) = members(membersService.eventAttendees(eventId))
    /**
     * Only the group's admins are asked for here (role "admin"). loadMembers asks for all of its
     * members, and loadGroupFriends for the member's friends in it.
     */
    override fun loadGroupMembers(groupId: String) = members(membersService.groupMembers(groupId, role = "admin"))
    /**
     * The members of a post are those who liked it.
     */
    override fun loadPostMembers(postId: String) = members(membersService.postLikes(postId))
    override fun loadMembers(groupId: String) = members(membersService.groupMembers(groupId))
    override fun loadMembersPage(url: String) = members(membersService.membersPage(url))
    override fun loadGroupFriends(groupId: String) = members(membersService.groupMembers(groupId, relationship = "friend"))
    override fun loadGroupRequests(groupId: String) = requests(membersService.membershipRequests(groupId))
    override fun loadGroupRequestsPage(url: String) = requests(membersService.membershipRequestsPage(url))
    override fun acceptGroupRequest(groupId: String, userId: String) = onMain(membersService.acceptMembershipRequest(groupId, userId))
    override fun declineGroupRequest(groupId: String, userId: String) = onMain(membersService.declineMembershipRequest(groupId, userId))
    /**
     * The message goes in the request body under the key "message". The answer is the Group itself
     * rather than a page, so the schedulers are set inline instead of through members or onMain.
     */
    override fun joinGroup(groupKey: String, message: String) = membersService.join(groupKey, mapOf("message" to message)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    override fun leaveGroup(groupKey: String) = onMain(membersService.leave(groupKey))
    override fun cancelMembershipRequest(groupKey: String) = onMain(membersService.cancelRequest(groupKey))
    /**
     * A null url starts a search from params. Any non-null url fetches that page and leaves params
     * unused.
     */
    override fun search(params: Map<String, String>, url: String?) = (if (url == null) membersService.search(params) else membersService.searchPage(url)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * A null meta gives a PagedList with no next address, the same as a meta whose next is null.
     */
    private fun members(call: Single<MembersService.MembersPage>) =
        call.map { PagedList(it.members, it.meta?.next) }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * Same shape as members, for membership requests, whose list arrives under
     * "membership_requests".
     */
    private fun requests(call: Single<MembersService.RequestsPage>) =
        call.map { PagedList(it.requests, it.meta?.next) }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * The Completable counterpart of members and requests, for calls that return no body.
     */
    private fun onMain(call: Completable) = call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
