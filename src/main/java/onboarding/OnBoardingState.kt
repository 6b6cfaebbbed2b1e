package onboarding

/**
 * How far the signed-in member is through onboarding: the account step (registered) and the
 * web walkthrough.
 */
data class OnBoardingState(val startupOnBoarded: Boolean, val walkthroughOnBoarded: Boolean) {
    val isRegistered: Boolean get() = startupOnBoarded

    /** The walkthrough is done, or switched off. */
    val isWalkthroughSkipped: Boolean get() = walkthroughOnBoarded

    val isComplete: Boolean get() = startupOnBoarded && walkthroughOnBoarded
}
