/*
 * Checks the multicast extension on a function that returns a Single: calls made within the 200 ms
 * window share one run of the callable, and a call after a longer pause runs it again.
 */
package app.billing

import io.reactivex.Single
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MulticastRulesTest {

    @Test
    fun callsCloseTogetherShareOneFetchAndACallAfterAQuietSpellGetsAFreshAnswer() {
        val fetches = AtomicInteger()
        // Every subscription that reaches the callable increments fetches, so its value counts the
        // real fetches.
        val paywall = { Single.fromCallable { fetches.incrementAndGet() } }.multicast(200, TimeUnit.MILLISECONDS)

        assertEquals(1, paywall().timeout(2, TimeUnit.SECONDS).blockingGet())
        assertEquals(1, paywall().timeout(2, TimeUnit.SECONDS).blockingGet())
        assertEquals(1, fetches.get())

        // a member who takes longer than the window (signing up, say) is answered all the same
        Thread.sleep(600)
        // 600 ms covers three 200 ms windows, so the shared answer has lapsed, the callable runs a
        // second time and answers 2.
        assertEquals(2, paywall().timeout(2, TimeUnit.SECONDS).blockingGet())
        assertEquals(2, fetches.get())
    }
}
