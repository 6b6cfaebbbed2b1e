/*
 * Asks the backend, in one Retrofit GET, for the preview card of a URL sent as the url query
 * parameter.
 */
package uk.co.valroro.disciple.core.service.precard

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query
import uk.co.valroro.disciple.core.repository.precard.PreviewCardResponse

/** The backend's preview cards of links. */
interface PrecardService {
    @GET("/api/v1/preview_cards")
    fun previewCard(@Query("url") url: String): Single<PreviewCardResponse>
}
