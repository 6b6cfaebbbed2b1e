/*
 * Registers the device's push token with the backend and reports the outcome as a value: a success
 * becomes Right(Unit) and a failure becomes a Left wrapping the throwable, so callers read the
 * Either rather than an error signal.
 */
package gcmbackend

import either.Either
import io.reactivex.Single
import uk.co.valroro.disciple.backend.service.gcm.GcmServiceRetrofit
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.service.gcm.GcmService

/** Push registration over HTTP; a failed call is a Left. */
class GcmServiceImpl(private val gcmServiceRetrofit: GcmServiceRetrofit) : GcmService {
    override fun registerForPush(appId: String, type: String, token: String): Single<Either<BasicError, Unit>> =
        gcmServiceRetrofit.registerForPush(GcmServiceRetrofit.PushRegistrationDto(appId, type, token))
            .map<Either<BasicError, Unit>> { Either.Right(Unit) }
            .onErrorReturn { Either.Left(BasicError(it)) }
}
