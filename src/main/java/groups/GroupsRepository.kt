package groups

import io.reactivex.Single
import io.reactivex.disposables.Disposable
import uk.co.valroro.disciple.core.kernel.model.entity.Group

/** The community's groups. */
interface GroupsRepository {
    fun getGroups(): Single<List<Group>>

    /** Whether the group, as last loaded, shows live streams; a stream of no group always shows. */
    fun isLiveStreamEnabled(groupId: String?): Boolean

    /** Forgets the groups loaded for the member. */
    fun clearGroups()

    /** Loads the groups again, so that what depends on them (which may go live) is current. */
    fun groupUpdates(): Disposable = getGroups().subscribe({}, {})
}
