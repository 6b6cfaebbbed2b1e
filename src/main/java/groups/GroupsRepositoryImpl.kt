/*
 * Serves the community's groups and their members from the backend, with each request subscribed
 * on the IO scheduler. Every successful group load replaces a cached list that isLiveStreamEnabled
 * reads without waiting, and clearGroups empties it. fetchGroups turns a load into list entries
 * pushed to a BehaviorSubject, which replays the last state to new observers.
 */
package groups

import uk.co.valroro.disciple.core.repository.groups.model.entity.GroupListEntry
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.http.GET
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.repository.groups.model.entity.GroupMembershipRequestsResponse

/** The community's groups, as the backend serves them. */
class GroupsRepositoryImpl(retrofit: Retrofit) : GroupsRepository {
    private val api = retrofit.create(Api::class.java)

    @Volatile
    private var groups: List<Group> = emptyList()

    /**
     * The cache is written only when the Single is subscribed and succeeds; a failed load leaves
     * the previous list.
     */
    override fun getGroups(): Single<List<Group>> = api.getGroups().subscribeOn(Schedulers.io()).doOnSuccess { groups = it }

    /**
     * A null id is always enabled. Otherwise the group must be in the last loaded list with
     * streams on, so before any load, or after clearGroups, every non-null id answers false.
     */
    override fun isLiveStreamEnabled(groupId: String?): Boolean =
        groupId == null || groups.any { it.id == groupId && it.liveStreamEnabled }

    override fun clearGroups() {
        groups = emptyList()
    }

    /**
     * newMembers calls the same path as members with no role, so this asks for the same list as
     * getGroupMembers.
     */
    override fun getGroupNewMembers(groupKey: String) = api.newMembers(groupKey).subscribeOn(Schedulers.io())

    /**
     * Sends role=admin; getGroupMembers passes null, which Retrofit leaves out of the query.
     */
    override fun getGroupAdmins(groupKey: String) = api.members(groupKey, "admin").subscribeOn(Schedulers.io())

    override fun getGroupMembers(groupKey: String) = api.members(groupKey, null).subscribeOn(Schedulers.io())

    override fun getAppNewMembers() = api.appNewMembers().subscribeOn(Schedulers.io())

    /**
     * Only the number of requests is kept: a page of three requests gives Meta(3).
     */
    override fun getMembershipRequests(key: String) = api.membershipRequests(key).subscribeOn(Schedulers.io())
        .map { GroupMembershipRequestsResponse(GroupMembershipRequestsResponse.Meta(it.requests.size)) }

    /**
     * On a failed fetchGroups it keeps the entries already shown and adds the error, so the list
     * does not go blank.
     */
    private val groupsList = io.reactivex.subjects.BehaviorSubject.create<resource.Resource<GroupListEntry>>()

    override fun groupsListSubject(): io.reactivex.Observable<resource.Resource<GroupListEntry>> = groupsList

    /** The groups but the activity feed's, then the footer. */
    override fun fetchGroups(): io.reactivex.disposables.Disposable = getGroups().subscribe({ groups ->
        groupsList.onNext(resource.Resource.Loaded(groups.filterNot { it.isActivityFeed }.map { GroupListEntry.GroupItem(it) } + GroupListEntry.GroupFooter))
    }, { groupsList.onNext(resource.Resource.Error(groupsList.value?.data.orEmpty(), it)) })

    interface Api {
        @GET("/api/v1/groups")
        fun getGroups(): Single<List<Group>>

        @GET("/api/v1/groups/{key}/members")
        fun newMembers(@retrofit2.http.Path("key") groupKey: String): Single<FriendsWithTotalCount>

        @GET("/api/v1/groups/{key}/members")
        fun members(@retrofit2.http.Path("key") groupKey: String, @retrofit2.http.Query("role") role: String?): Single<FriendsWithTotalCount>

        @GET("/api/v1/users")
        fun appNewMembers(): Single<FriendsWithTotalCount>

        @GET("/api/v1/groups/{key}/membership_requests")
        fun membershipRequests(@retrofit2.http.Path("key") key: String): Single<members.MembersService.RequestsPage>
    }
}
