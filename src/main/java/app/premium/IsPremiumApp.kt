package app.premium

import either.getOrThrow
import io.reactivex.Single
import startup.StartupRepository
import javax.inject.Inject

/** Whether the community is premium, as the start-up answer says: its content is behind a paywall. */
class IsPremiumApp @Inject constructor(private val startupRepository: StartupRepository) {
    operator fun invoke(): Single<Boolean> =
        startupRepository.getStartup().firstOrError().map { it.getOrThrow().premium == true }
}
