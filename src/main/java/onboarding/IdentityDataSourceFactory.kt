package onboarding

import m1.f_2

/**
 * Returns its argument unchanged, for callers that need no data-source wrapping.
 */
object IdentityDataSourceFactory : (f_2.a_2) -> f_2.a_2 {
    override fun invoke(
        it: f_2.a_2,
    ): f_2.a_2 = it
}
