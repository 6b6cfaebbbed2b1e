package analyticsservice

import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url
import uk.co.valroro.analytics.AnalyticsPacket

/** The analytics address that the community's configuration names. */
interface AnalyticsService {
    @POST
    fun upload(@Url url: String, @Body packet: AnalyticsPacket): Completable
}
