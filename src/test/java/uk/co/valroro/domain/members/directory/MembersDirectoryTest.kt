/*
 * Checks that the members directory narrows to one profile-field value and widens again when the
 * filters are cleared. Each test starts StubServer, signs in and buys a plan; tearDown undoes all
 * three. The filter helper opens FiltersActivity from the directory's bar and builds it by hand
 * from the recorded intent. It runs the given change, applies it, and hands a RESULT_OK back to
 * the home screen so the directory reloads. names and texts read the list's laid-out rows.
 */
package uk.co.valroro.domain.members.directory

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServer
import testing.buyPlan
import testing.closeScreens
import testing.closedAtEnd
import testing.openHomeShell
import testing.openMenuSection
import testing.signIn
import testing.texts
import testing.waitFor
import testing.waitUntil
import uk.co.valroro.activity.MainActivity
import uk.co.valroro.domain.members.filters.FiltersActivity
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class MembersDirectoryTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
        buyPlan("token-17")
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
        BillingClient.purchases.clear()
    }

    private fun MainActivity.EntryPoint.names() = findViewById<RecyclerView>(R.id.recycler_view).texts(R.id.member_name)

    /**
     * mapNotNull skips rows without the given id, so the label row ("3 members") and the member
     * rows can be read separately from one list.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    /** The directory's filters screen, opened from its bar, changed by [change], then applied. */
    private fun MainActivity.EntryPoint.filter(change: (FiltersActivity) -> Unit) {
        findViewById<View>(R.id.search_filters).performClick()
        // Robolectric only records the start, so the filters screen is built below from that
        // recorded intent.
        val request = waitFor { shadowOf(this).nextStartedActivityForResult }!!
        val filters = Robolectric.buildActivity(FiltersActivity::class.java, request.intent).setup().closedAtEnd().get()
        // Waits for "Home town" to show, so the options have loaded before change touches them.
        waitFor { filters.findViewById<View>(R.id.filter_options)?.takeIf { "Home town" in filters.findViewById<View>(R.id.filtersView).texts() } }
        change(filters)
        filters.findViewById<View>(R.id.apply_button).performClick()
        // Applying must finish the filters screen; otherwise no result would be handed back.
        assertEquals(true, filters.isFinishing)
        // The result is delivered by hand with null data, so the home screen's handling must not
        // rely on data in the returned intent.
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun theDirectoryNarrowsToAProfileFieldsValueAndWidensWhenTheFiltersAreCleared() {
        val home = openHomeShell().get()
        home.openMenuSection("Members")
        // The label row reads "3 members", matching the three names below.
        waitUntil { home.findViewById<RecyclerView>(R.id.recycler_view)?.texts(R.id.label) == listOf("3 members") }
        assertEquals(listOf("Ada Lovelace", "New Member", "Alan Turing"), home.names())

        home.filter { filters ->
            filters.findViewById<View>(R.id.filter_options).performClick()
            val options = shadowOf(filters.application).latestPopupWindow.contentView as RecyclerView
            // The popup's list is not laid out inside any window here; measuring and laying it out
            // at 720 by 400 px gives it children to read and click.
            options.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
            options.layout(0, 0, 720, 400)
            assertEquals(listOf("London", "Manchester"), options.texts(R.id.label))
            // Child 0 is "London", the first option listed above.
            options.getChildAt(0).performClick()
            assertEquals("1 selected", filters.findViewById<TextView>(R.id.selectedCount).text.toString())
        }
        waitUntil { home.names() == listOf("Ada Lovelace") }
        // With one match, the label reads "1 member" in the singular.
        assertEquals("1 member", home.findViewById<RecyclerView>(R.id.recycler_view).texts(R.id.label).single())

        home.filter { filters -> filters.findViewById<View>(R.id.btn_clear).performClick() }
        waitUntil { home.names().size == 3 }
        // After clearing, all three members return and the noResults view stays GONE.
        assertEquals(View.GONE, home.findViewById<View>(R.id.noResults).visibility)
    }
}
