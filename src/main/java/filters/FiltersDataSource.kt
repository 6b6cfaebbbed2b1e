package filters

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.http.DELETE
import retrofit2.http.Path
import javax.inject.Inject

/** The marks of new members that the member has not looked at yet, which opening them clears; a group's information and members loaded again. Answers on the main thread. */
class FiltersDataSource @Inject constructor(retrofit: Retrofit) {
    private val api = retrofit.create(Api::class.java)

    fun clearGroupNewMembersBadge(groupKey: String): Completable = onMain(api.clearGroupNewMembers(groupKey))

    fun clearAppNewMembersBadge(): Completable = onMain(api.clearAppNewMembers())

    /** Loads the group's information again. */
    fun fetchGroup(groupKey: String): Completable = onMain(api.groups().ignoreElement())

    /** Loads the group's members again. */
    fun fetchMembers(groupKey: String): Completable = onMain(api.members(groupKey).ignoreElement())

    /** The group's new members, looked at: their mark is cleared. */
    fun fetchNewMembers(groupKey: String): Completable = clearGroupNewMembersBadge(groupKey)

    private fun onMain(call: Completable) = call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    interface Api {
        @DELETE("/api/v1/groups/{key}/new_members_badge")
        fun clearGroupNewMembers(@Path("key") groupKey: String): Completable

        @DELETE("/api/v1/new_members_badge")
        fun clearAppNewMembers(): Completable

        @retrofit2.http.GET("/api/v1/groups")
        fun groups(): io.reactivex.Single<List<uk.co.valroro.disciple.core.kernel.model.entity.Group>>

        @retrofit2.http.GET("/api/v1/groups/{key}/members")
        fun members(@Path("key") groupKey: String): io.reactivex.Single<groups.FriendsWithTotalCount>
    }
}
