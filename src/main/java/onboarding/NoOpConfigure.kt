package onboarding

import p1.n_2

/**
 * Leaves the builder untouched, for callers that need no extra configuration.
 */
object NoOpConfigure : (n_2.b_2) -> Unit {
    override fun invoke(
        builder: n_2.b_2
    ) {
    }
}
