package groups

import io.reactivex.Single
import uk.co.valroro.disciple.core.kernel.model.entity.Group

/** The community's groups. */
interface GroupsRepository {
    fun getGroups(): Single<List<Group>>
}
