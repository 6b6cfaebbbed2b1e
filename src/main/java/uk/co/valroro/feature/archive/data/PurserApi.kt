package uk.co.valroro.feature.archive.data

import io.reactivex.Single
import retrofit2.http.GET
import uk.co.valroro.disciple.core.service.subscription.dto.OwnedProductsDto

/** The backend's record of the single items that the member has bought. */
interface PurserApi {
    @GET("api/v1/purser/owned_products")
    fun ownedProducts(): Single<OwnedProductsDto>
}
