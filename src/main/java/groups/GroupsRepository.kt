package groups

import com.google.gson.annotations.SerializedName
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import uk.co.valroro.disciple.core.kernel.model.entity.Group
import uk.co.valroro.disciple.core.repository.groups.model.entity.GroupListEntry

/** The community's groups. */
interface GroupsRepository {
    fun getGroups(): Single<List<Group>>

    /** Whether the group, as last loaded, shows live streams; a stream of no group always shows. */
    fun isLiveStreamEnabled(groupId: String?): Boolean

    /** The groups that the member may join: those they are not in, the activity feed's aside; answered on the main thread. */
    fun getEligibleGroups(): Single<List<Group>> = getGroups().map { groups -> groups.filter { !it.isMember && !it.isActivityFeed } }
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

    /** Forgets the groups loaded for the member. */
    fun clearGroups()

    /** A group by its id, key or wall. */
    fun getGroup(id: String): Single<Group> = getGroups().map { groups -> groups.first { it.id == id || it.key == id || it.wallId == id } }

    /** Loads the groups again. */
    fun refreshGroups(): Disposable = groupUpdates()

    /** How many ask to join the group [key]. */
    fun getMembershipRequests(key: String): Single<uk.co.valroro.disciple.core.repository.groups.model.entity.GroupMembershipRequestsResponse>

    /** Loads the groups again, so that what depends on them (which may go live) is current. */
    fun groupUpdates(): Disposable = getGroups().subscribe({}, {})

    /** The group's newest members, and how many it has. */
    fun getGroupNewMembers(groupKey: String): Single<FriendsWithTotalCount>

    /** The group's admins, and how many it has. */
    fun getGroupAdmins(groupKey: String): Single<FriendsWithTotalCount>

    /** The group's members, and how many it has. */
    fun getGroupMembers(groupKey: String): Single<FriendsWithTotalCount>

    /** Once the member left a group: loads the groups' list again ([fetchGroups]). */
    fun observeLeaveGroup(): Disposable = fetchGroups()

    /** The community's newest members, and how many it has. */
    fun getAppNewMembers(): Single<FriendsWithTotalCount>

    /** The community's groups as a list shows them, each time they load ([fetchGroups]). */
    fun groupsListSubject(): io.reactivex.Observable<resource.Resource<GroupListEntry>>

    /** Loads the groups again into [groupsListSubject]. */
    fun fetchGroups(): Disposable
}

/** Members, the newest first, and how many there are in all. */
class FriendsWithTotalCount(val members: List<Friend> = emptyList(), @SerializedName("total_count") val totalCount: Int = 0)
