package testing

import org.robolectric.shadows.ShadowLooper

/**
 * Lets the main looper run, for up to ten seconds (a busy machine runs the suite slower), until [value]
 * gives something; null when it never does. The app's calls to the stand-in server answer on other threads meanwhile.
 */
fun <T> waitFor(value: () -> T?): T? {
    repeat(500) {
        ShadowLooper.idleMainLooper()
        value()?.let { return it }
        Thread.sleep(20)
    }
    return null
}

/** The same, until [condition] holds. */
fun waitUntil(condition: () -> Boolean) {
    waitFor { true.takeIf { condition() } }
}

/** Signs the member in through the app's own account repository, as the sign-in screens do, and loads their account as the start then does. */
fun signIn(email: String, password: String) {
    val accounts = dagger.hilt.EntryPoints.get(org.robolectric.RuntimeEnvironment.getApplication(), uk.co.valroro.domain.account.OnBoardingEditAccountView.Dependencies::class.java).accountRepository
    accounts.login(email, password).blockingFirst()
    accounts.fetchAccount().blockingGet()
}
