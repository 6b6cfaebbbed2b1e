/*
 * Plain JVM tests for two onboarding rules. The first is how FinishButtonDeeplink reads the
 * walkthrough's finish-button deep link from JSON. The second is which UsernameValidator listener
 * fires for each input and what validate returns.
 */
package onboarding

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.co.valroro.domain.account.UsernameValidator

class OnBoardingRulesTest {

    @Test
    fun theWalkthroughsFinishButtonCarriesItsDeepLink() {
        assertEquals("lippert://wall", FinishButtonDeeplink.fromString("""{"finish_button_deeplink":"lippert://wall"}""").getOrThrow().value)
        // A key that is present with a null value is a success with no link, while a missing key
        // or text that is not JSON is a failure.
        assertNull(FinishButtonDeeplink.fromString("""{"finish_button_deeplink":null}""").getOrThrow().value)
        assertTrue(FinishButtonDeeplink.fromString("""{"other":1}""").isFailure)
        assertTrue(FinishButtonDeeplink.fromString("not json").isFailure)
    }

    @Test
    fun aUsernameMustBeFilledLongEnoughAndNew() {
        val heard = mutableListOf<String>()
        // The current name is "ada" and the longest name allowed is 26 characters.
        val validator = UsernameValidator("ada", 26, object : UsernameValidator.Listener {
            override fun onValid() { heard += "valid" }
            override fun onOld() { heard += "old" }
            override fun onEmpty() { heard += "empty" }
            override fun onTooShort() { heard += "short" }
        })
        assertFalse(validator.validate("  ", false))
        assertFalse(validator.validate("ab", false))
        // Twenty-seven characters, one over the limit, are also reported through onTooShort, as
        // the expected list shows.
        assertFalse(validator.validate("x".repeat(27), false))
        assertFalse(validator.validate("ada", false))
        // Passing true accepts a name equal to the current one, which fires onValid instead of
        // onOld.
        assertTrue(validator.validate("ada", true))
        assertTrue(validator.validate("Ada Lovelace", false))
        assertEquals(listOf("empty", "short", "short", "old", "valid", "valid"), heard)
    }
}
