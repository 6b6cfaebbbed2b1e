package uk.co.valroro.disciple.core.service.gcm

import either.Either
import io.reactivex.Single
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/** Registers this installation's push token with the backend. */
interface GcmService {
    fun registerForPush(appId: String, type: String, token: String): Single<Either<BasicError, Unit>>
}
