/*
 * Tests the member's settings screen under Robolectric against a seeded stub backend, with a
 * signed-in member who has bought a plan. settings() opens the home shell, switches to the profile
 * tab and taps its settings button, returning the host activity together with the settings
 * fragment found in the navigation host's child fragments. openDialog waits until a row is
 * clickable before tapping it, and the tests then check the dialog's outcome both on the backend
 * and in the row's summary.
 */
package uk.co.valroro.domain.settings

import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import com.android.billingclient.api.BillingClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import testing.buyPlan
import testing.closeScreens
import testing.openHomeShell
import testing.signIn
import testing.texts
import testing.waitFor
import testing.waitUntil
import uk.co.valroro.activity.StartupActivity
import uk.co.valroro.lippert.R

/** The member's settings, from the settings button on their own profile in the home shell. */
@RunWith(RobolectricTestRunner::class)
class UserSettingsTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
        buyPlan("token-11")
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
        BillingClient.purchases.clear()
    }

    /** The settings screen, opened from the profile tab's settings button. */
    private fun settings(): Pair<FragmentActivity, UserSettingsFragment> {
        val home = openHomeShell().get()
        // Selecting the profile tab is what puts the settings button on screen.
        home.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.profile
        val button = waitFor { home.findViewById<android.view.View>(R.id.settings_button)?.takeIf { it.isShown } }!!
        button.performClick()
        // The settings fragment is nested in the primary navigation fragment's child fragment
        // manager, not in the activity's own.
        val screen = waitFor { home.supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.fragments?.filterIsInstance<UserSettingsFragment>()?.firstOrNull() }!!
        return home to screen
    }

    /**
     * The preference is looked up by its string key; !! fails the test if the screen has no such
     * row.
     */
    private fun UserSettingsFragment.row(key: Int): Preference = findPreference(getString(key))!!

    /** The dialog that [row] opens once the member's account has come. */
    private fun openDialog(row: Preference): android.app.Dialog {
        // The click listener is set only after the account arrives, so clicking earlier would open
        // nothing.
        waitUntil { row.onPreferenceClickListener != null }
        row.performClick()
        // Only a dialog that is actually showing counts, which skips any dialog left over from
        // before.
        return waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }!!
    }

    @Test
    fun theMemberChangesTheirNameInTheSettings() {
        val (_, screen) = settings()
        val name = screen.row(R.string.change_name)
        val dialog = openDialog(name)
        val update = dialog.findViewById<android.view.View>(R.id.dialog_change_name_update_button)
        // the name that the member has is no change
        assertFalse(update.isEnabled)
        dialog.findViewById<TextInputEditText>(R.id.text_input_edittext).setText("Ada King")
        update.performClick()
        waitUntil { !dialog.isShowing }
        // Users[0] is the signed-in seeded member, so the new name must be stored on that user.
        assertEquals("Ada King", server.state().getAsJsonArray("users")[0].asJsonObject.get("displayName").asString)
        // The row's summary must change along with the backend.
        assertEquals("Ada King", name.summary)
    }

    @Test
    fun anAddressThatAnotherMemberHoldsIsRefusedAndANewOneKept() {
        val (_, screen) = settings()
        val email = screen.row(R.string.change_email)
        val dialog = openDialog(email)
        val input = dialog.findViewById<TextInputEditText>(R.id.text_input_edittext)
        val update = dialog.findViewById<android.view.View>(R.id.dialog_change_name_update_button)
        input.setText("new@example.org")
        update.performClick()
        // the backend's reason shows in a dialog of its own, and the field stays open
        val refusal = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it !== dialog && it.isShowing } }!!
        assertTrue("That e-mail address is taken." in refusal.window!!.decorView.texts())
        // The refusal is dismissed so that the same field can be tried again with a new address.
        refusal.dismiss()
        input.setText("ada.king@example.org")
        update.performClick()
        // The dialog closes only on success, so its closing marks the accepted change.
        waitUntil { !dialog.isShowing }
        assertEquals("ada.king@example.org", server.state().getAsJsonArray("users")[0].asJsonObject.get("email").asString)
        assertEquals("ada.king@example.org", email.summary)
    }

    @Test
    fun logOutInTheSettingsStartsTheAppOver() {
        val (home, screen) = settings()
        screen.row(R.string.logout).performClick()
        // Logging out starts a new activity, which must be the startup screen's entry point.
        val next = waitFor { shadowOf(home).nextStartedActivity }!!
        assertEquals(StartupActivity.EntryPoint::class.java.name, next.component?.className)
        // the member's session is gone from the device
        assertEquals(null, session.LoginDataVault(home.application).load())
    }
}
