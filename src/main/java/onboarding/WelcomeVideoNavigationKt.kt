/*
 * Builds WelcomeVideoNavigation, whose lambda registers WelcomeVideoActivity.Contract with onNext
 * as the callback. That registration must happen before the activity is STARTED.
 */
package onboarding

import androidx.fragment.app.FragmentActivity
import uk.co.valroro.feature.onboarding.ui.WelcomeVideoActivity
import uk.co.valroro.feature.onboarding.ui.WelcomeVideoNavigation

fun FragmentActivity.createWelcomeVideoNavigation(): WelcomeVideoNavigation {
    val navigation = WelcomeVideoNavigation { onNext ->
        registerForActivityResult(WelcomeVideoActivity.Contract(), onNext)
    }

    lifecycle.addObserver(navigation)

    return navigation
}
