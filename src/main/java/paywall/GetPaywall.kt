package paywall

import io.reactivex.Single

/** Loads the paywall. */
fun interface GetPaywall {
    operator fun invoke(): Single<Paywall>
}

fun GetPaywall.asSingle(): Single<Paywall> = Single.defer { invoke() }
