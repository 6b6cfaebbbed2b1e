package giphyservice

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query
import uk.co.valroro.disciple.core.repository.giphy.model.GifResult

/** The backend's GIF search that comments and posts attach from: the GIFs for words, or those in fashion, a page at a time. */
interface GiphyService {
    @GET("/api/v1/gifs/search")
    fun search(@Query("q") query: String, @Query("api_key") key: String, @Query("offset") offset: Int): Single<GifsDto>

    @GET("/api/v1/gifs/trending")
    fun trending(@Query("api_key") key: String, @Query("offset") offset: Int): Single<GifsDto>
}

/** A page of GIFs; next_offset, where more follow. */
class GifsDto(val gifs: List<GifResult> = emptyList(), @com.google.gson.annotations.SerializedName("next_offset") val nextOffset: Int? = null)
