package uk.co.valroro.disciple.core.repository.video

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Path
import uk.co.valroro.disciple.core.repository.video.model.entity.UrlVideo

/** A post's video by its id: the address where it plays. */
class VideoRepository @Inject constructor(retrofit: Retrofit) {
    private val api = retrofit.create(Api::class.java)

    fun getVideo(id: Long): Single<UrlVideo> = api.video(id).subscribeOn(Schedulers.io())

    /** The same, under the name that the players of the walls and the media viewer call it by. */
    fun getVideoUrl(id: Long): Single<UrlVideo> = getVideo(id)

    interface Api {
        @GET("/api/v1/videos/{id}")
        fun video(@Path("id") id: Long): Single<UrlVideo>
    }
}
