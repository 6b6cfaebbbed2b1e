package groups

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.http.GET
import uk.co.valroro.disciple.core.kernel.model.entity.Group

/** The community's groups, as the backend serves them. */
class GroupsRepositoryImpl(retrofit: Retrofit) : GroupsRepository {
    private val api = retrofit.create(Api::class.java)

    override fun getGroups(): Single<List<Group>> = api.getGroups().subscribeOn(Schedulers.io())

    interface Api {
        @GET("/api/v1/groups")
        fun getGroups(): Single<List<Group>>
    }
}
