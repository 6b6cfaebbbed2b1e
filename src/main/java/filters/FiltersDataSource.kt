package filters

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.http.DELETE
import retrofit2.http.Path
import javax.inject.Inject

/** The marks of new members that the member has not looked at yet, which opening them clears. Answers on the main thread. */
class FiltersDataSource @Inject constructor(retrofit: Retrofit) {
    private val api = retrofit.create(Api::class.java)

    fun clearGroupNewMembersBadge(groupKey: String): Completable = onMain(api.clearGroupNewMembers(groupKey))

    fun clearAppNewMembersBadge(): Completable = onMain(api.clearAppNewMembers())

    private fun onMain(call: Completable) = call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    interface Api {
        @DELETE("/api/v1/groups/{key}/new_members_badge")
        fun clearGroupNewMembers(@Path("key") groupKey: String): Completable

        @DELETE("/api/v1/new_members_badge")
        fun clearAppNewMembers(): Completable
    }
}
