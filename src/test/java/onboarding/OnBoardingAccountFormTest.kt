/*
 * Robolectric tests for the onboarding account form in OnBoardingActivity's ACCOUNT mode against a
 * seeded StubServer, plus one check of MailingListAdapter on its own. Each form test signs in as
 * the seeded newcomer and opens the activity through its Contract intent. It then waits until
 * profile_edit_container holds its two children, fills in the name and the home town, and taps
 * save. Finally it reads the server JSON, the dialog or the next screen. Screens are registered
 * with closedAtEnd so that tearDown can close them.
 */
package onboarding

import testing.closeScreens
import testing.closedAtEnd
import testing.signIn
import testing.waitUntil
import android.app.Activity
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.mailing.CustomFieldView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import uk.co.valroro.feature.onboarding.ui.OnBoardingActivity
import uk.co.valroro.disciple.core.repository.account.model.entity.MailingItem
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class OnBoardingAccountFormTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // A freshly seeded server for each test keeps one test's writes out of the next.
        server = StubServer.start(StubServer.SEED)
    }

    @After
    fun tearDown() {
        // Runs before server.stop(), so that no open screen is still waiting on the server when it
        // goes away.
        closeScreens()
        server.stop()
    }


    @Test
    fun theAccountFormSavesTheProfileAndCompletesOnboarding() {
        val app = RuntimeEnvironment.getApplication()
        // users[1] is the newcomer. Marking the walkthrough as completed before sign-in lets a
        // successful save finish the activity instead of opening the walkthrough, as the next test
        // does. The JsonObject is kept, and later reads see what the server wrote into it.
        val newcomer = server.state().getAsJsonArray("users")[1].asJsonObject.apply { addProperty("walkthroughCompleted", true) }
        signIn("new@example.org", "newcomer2026")

        val intent = OnBoardingActivity.Contract().createIntent(app, OnBoardingActivity.Mode.ACCOUNT)
        val activity = Robolectric.buildActivity(OnBoardingActivity.EntryPoint::class.java, intent).setup().closedAtEnd().get()
        val fields = activity.findViewById<LinearLayout>(R.id.profile_edit_container)
        // The custom fields come from the server's answer, so the form is only complete once both
        // children exist.
        waitUntil { fields.childCount == 2 }

        val save = activity.findViewById<TextView>(R.id.update_profile_p_done_button)
        // Reads the colour the save button shows now. This assumes the button's background is
        // currently a ColorDrawable.
        fun shade() = (save.background.current as android.graphics.drawable.ColorDrawable).color
        activity.findViewById<EditText>(R.id.text_input_edittext).setText("Newcomer Two")
        // the home town is required: until it is given, the button takes no tap and looks so
        val disabled = shade()
        assertEquals(false, save.isEnabled)
        (fields.getChildAt(0) as CustomFieldView).textInputEditText.setText("Bath")
        assertTrue(save.isEnabled && shade() != disabled)
        save.performClick()
        waitUntil { activity.isFinishing }

        assertEquals("Newcomer Two", newcomer.get("displayName").asString)
        // The custom field with id "1" is saved with the home town that was typed into the first
        // CustomFieldView.
        assertEquals("""{"1":"Bath"}""", newcomer.get("customUserValues").toString())
        assertTrue(newcomer.get("onboardingCompleted").asBoolean)
        // A successful save reports RESULT_OK to whichever screen started the form.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aMemberWhoHasNotSeenTheWalkthroughIsShownItSignedIn() {
        val app = RuntimeEnvironment.getApplication()
        signIn("new@example.org", "newcomer2026")
        val intent = OnBoardingActivity.Contract().createIntent(app, OnBoardingActivity.Mode.ACCOUNT)
        val activity = Robolectric.buildActivity(OnBoardingActivity.EntryPoint::class.java, intent).setup().closedAtEnd().get()
        val fields = activity.findViewById<LinearLayout>(R.id.profile_edit_container)
        waitUntil { fields.childCount == 2 }

        activity.findViewById<EditText>(R.id.text_input_edittext).setText("Newcomer Two")
        (fields.getChildAt(0) as CustomFieldView).textInputEditText.setText("Bath")
        activity.findViewById<TextView>(R.id.update_profile_p_done_button).performClick()
        var webView: WebView? = null
        // The WebView may not be in the layout yet, so the condition returns false until it exists
        // and has loaded a URL.
        waitUntil { webView = activity.findViewById(R.id.webView); shadowOf(webView ?: return@waitUntil false).lastLoadedUrl != null }

        assertEquals(server.url() + "webview/walkthrough", shadowOf(webView).lastLoadedUrl)
        // The session cookie is set for the server's URL, so the walkthrough page loads already
        // signed in.
        assertTrue(CookieManager.getInstance().getCookie(server.url()).contains("X-Secret-Id="))
        assertEquals(false, activity.isFinishing)
    }

    @Test
    fun aTakenUsernameIsRefusedAndTheFormSaysWhy() {
        val app = RuntimeEnvironment.getApplication()
        signIn("new@example.org", "newcomer2026")
        val intent = OnBoardingActivity.Contract().createIntent(app, OnBoardingActivity.Mode.ACCOUNT)
        val activity = Robolectric.buildActivity(OnBoardingActivity.EntryPoint::class.java, intent).setup().closedAtEnd().get()
        val fields = activity.findViewById<LinearLayout>(R.id.profile_edit_container)
        waitUntil { fields.childCount == 2 }

        // This display name already belongs to the first seeded member, so the server refuses it.
        activity.findViewById<EditText>(R.id.text_input_edittext).setText("Ada Lovelace")
        (fields.getChildAt(0) as CustomFieldView).textInputEditText.setText("Bath")
        activity.findViewById<TextView>(R.id.update_profile_p_done_button).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }

        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(dialog.findViewsWithText("That username is taken", android.view.View.FIND_VIEWS_WITH_TEXT))
        // The refusal leaves the newcomer's onboarding incomplete at the server, and the activity
        // stays open.
        assertEquals(false, server.state().getAsJsonArray("users")[1].asJsonObject.get("onboardingCompleted").asBoolean)
        assertEquals(false, activity.isFinishing)
    }

    @Test
    fun aRecycledMailingListRowKeepsEachListsChoice() {
        val adapter = app.mailing.MailingListAdapter()
        adapter.submitItems(listOf(MailingItem(10, "News", optOut = true), MailingItem(11, "Tour dates")))
        // one row shows the first list, then, scrolled, the second
        val row = adapter.onCreateViewHolder(android.widget.FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1)
        assertEquals(listOf("10"), adapter.getOptedOutIds())
    }

    /**
     * Wraps View.findViewsWithText, which fills a list, into a yes-or-no answer.
     */
    private fun android.view.View.findViewsWithText(text: String, flags: Int): Boolean =
        ArrayList<android.view.View>().also { findViewsWithText(it, text, flags) }.isNotEmpty()
}
