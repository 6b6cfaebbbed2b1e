/*
 * Registers this installation's push token with the backend under an app id and a type. The call
 * goes straight through to GcmService.
 */
package uk.co.valroro.disciple.core.repository.gcm

import either.Either
import io.reactivex.Single
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.service.gcm.GcmService

/** This installation's push registration. */
interface GcmRepository {
    fun registerForPush(appId: String, type: String, token: String): Single<Either<BasicError, Unit>>
}

class GcmRepositoryImpl(private val gcmService: GcmService) : GcmRepository {
    /**
     * Adds nothing of its own: the Single from GcmService is returned as it is.
     */
    override fun registerForPush(appId: String, type: String, token: String) = gcmService.registerForPush(appId, type, token)
}
