package paywall

import io.reactivex.Maybe
import io.reactivex.Single

/** Loads the paywall. */
interface GetPaywall : () -> Single<Paywall>

fun GetPaywall(load: () -> Single<Paywall>): GetPaywall = object : GetPaywall {
    override fun invoke() = load()
}

fun GetPaywall.asSingle(): Single<Paywall> = Single.defer { invoke() }

/** The paywall, or nothing where it cannot be loaded (no store, no connection). */
fun GetPaywall.optionalPaywall(): Maybe<Paywall> = asSingle().toMaybe().onErrorComplete()

/** The paywall where the store's billing works, else one without plans. */
fun GetPaywall.optionalIfBilling(): Single<Paywall> = optionalPaywall().toSingle(Paywall())

/** The member's paywall, loaded when subscribed to. */
fun fetchPaywall(getPaywall: GetPaywall): Single<Paywall> = getPaywall.asSingle()
