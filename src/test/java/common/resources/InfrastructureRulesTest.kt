/*
 * Robolectric tests for shared building blocks: the themed dialog that showDialog builds, the
 * EndlessScrollListener paging trigger, the diffing of WallEndlessList rows, how ThemeColor
 * resolves colours through ThemeColors, and InputValidator. Each test drives the real component
 * inside a FragmentActivity and checks what it shows or which callbacks it fires.
 * ShadowLooper.idleMainLooper follows each step that posts work, so that dialogs, layouts and
 * adapter changes have landed before the assertions read them.
 */
package common.resources

import android.app.Application
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.mvvm.EndlessScrollListener
import app.ui.ThemeColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import theme.ThemeColors
import uk.co.valroro.lippert.R
import validation.InputValidator

@RunWith(RobolectricTestRunner::class)
class InfrastructureRulesTest {

    /**
     * setup() takes the activity through create, start and resume. JUnit 4 makes a new instance
     * for each test, so every test gets its own fresh activity.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Test
    fun themedDialogShowsItsTextAndRunsTheChosenAction() {
        var confirmed = false
        activity.showDialog {
            it.setMessage("Update available")
            it.title = "Please update to continue."
            it.setPositiveText("Update")
            it.setPositiveClickListener { confirmed = true }
            it.setNegativeText("Later")
        }.show()
        // Lets the posted work of show() run, so that getLatestDialog finds a dialog that is
        // already showing.
        ShadowLooper.idleMainLooper()

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // setMessage's text is expected in R.id.titleView, while the title's text is expected as
        // the first child of R.id.contentPanel.
        assertEquals("Update available", dialog.findViewById<TextView>(R.id.titleView).text.toString())
        val content = dialog.findViewById<ViewGroup>(R.id.contentPanel)
        assertEquals("Please update to continue.", (content.getChildAt(0) as TextView).text.toString())
        assertEquals("Later", dialog.findViewById<TextView>(R.id.cancelButton).text.toString())

        // One tap on actionButton must both run the positive listener and close the dialog. The
        // looper is idled so that any posted dismissal has run before isShowing is read.
        dialog.findViewById<TextView>(R.id.actionButton).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(confirmed)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun endlessScrollAsksForMoreOnlyAtTheEnd() {
        val events = mutableListOf<String>()
        val list = RecyclerView(activity)
        val layoutManager = LinearLayoutManager(activity)
        list.layoutManager = layoutManager
        val listener = object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore() { events += "more" }
            override fun onApproachingEnd(itemsRemaining: Int) { events += "remaining $itemsRemaining" }
        }
        // Three rows are few enough that the end of the list is already reached, so a scroll there
        // calls onLoadMore.
        list.adapter = TextAdapter(3)
        activity.setContentView(list)
        // Lets the list lay out its rows, because the listener reads positions from the layout
        // manager.
        ShadowLooper.idleMainLooper()

        listener.onScrolled(list, 0, 10)
        listener.isLoading = true
        // With isLoading set, the same scroll adds nothing, so exactly one "more" is recorded.
        listener.onScrolled(list, 0, 10)
        assertEquals(listOf("more"), events)

        // With 1000 rows the end is far away, so the scroll is expected to report onApproachingEnd
        // with a positive count instead of asking for more.
        list.adapter = TextAdapter(1000)
        ShadowLooper.idleMainLooper()
        // Cleared so that the listener reacts to scrolls again.
        listener.isLoading = false
        listener.onScrolled(list, 0, 10)
        assertTrue(events.last().startsWith("remaining ") && events.last() != "remaining 0")
    }

    @Test
    fun theWallsRowsAreTheSameWhileTheirModelsIdIs() {
        val app = RuntimeEnvironment.getApplication()
        val accounts = dagger.hilt.EntryPoints.get(app, uk.co.valroro.domain.account.OnBoardingEditAccountView.Dependencies::class.java).accountRepository
        // InviteTracker is given an analytics repository whose methods do nothing, so only the row
        // logic is under test.
        val rows = uk.co.valroro.domain.wall.adapter.WallEndlessList(invites.InviteTracker(object : uk.co.valroro.disciple.core.repository.analytics.AnalyticsRepository {
            override fun trackDeepLink(link: String?, type: String) = Unit
            override fun track(name: String, properties: Map<String, String>) = Unit
        }, accounts))
        val events = mutableListOf<String>()
        // Records every notification as text, so the exact inserts, moves, changes and removals
        // that setItems produces can be compared.
        rows.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { events += "inserted $positionStart+$itemCount" }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { events += "removed $positionStart+$itemCount" }
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) { events += "moved $fromPosition>$toPosition" }
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) { events += "changed $positionStart+$itemCount" }
        })
        // Builds a group wall row whose identity comes from the group id. The listener object
        // overrides nothing.
        fun card(id: String, name: String) = tn.WallWidget.GroupWall(tr.GroupWallWidgetVM(object : tr.GroupWallListener {}, uk.co.valroro.disciple.core.kernel.model.entity.Group(id, name = name)))
        val everyone = card("g1", "Everyone")
        val backstage = card("g2", "Backstage")
        rows.setItems(listOf(everyone, backstage), true)
        // Starting from an empty list, two new rows arrive as one insertion of two rows at
        // position 0.
        assertEquals(listOf("inserted 0+2"), events)
        events.clear()
        // the same rows in another order: they move and are kept
        rows.setItems(listOf(backstage, everyone), true)
        assertEquals(1, events.size)
        assertTrue(events.single().startsWith("moved "))
        events.clear()
        // a new model with the row's id: the row is kept and redrawn
        rows.setItems(listOf(card("g2", "Backstage renamed"), everyone), true)
        // The renamed g2 row sits at position 0, so a single change at 0 for one row is expected
        // rather than a remove and an insert.
        assertEquals(listOf("changed 0+1"), events)
        events.clear()
        // a row whose id is new takes the old one's place
        rows.setItems(listOf(card("g3", "Crew"), everyone), true)
        // The order of the removal and the insertion is not fixed, so the two events are compared
        // as a set.
        assertEquals(setOf("removed 0+1", "inserted 0+1"), events.toSet())
    }

    @Test
    fun themeColoursComeFromTheConfigurationElseFromTheResources() {
        val app = RuntimeEnvironment.getApplication() as Application
        val colours = ThemeColors.from(app)
        // Before any colours are set, colorInt falls back to the app's resource colour.
        assertEquals(app.getColor(R.color.post_tint), ThemeColor.POST_TINT.colorInt(app))

        colours.setColors(mapOf("post_tint" to "#FF00AA00", "wall_text" to "not a colour"))
        // The literal is a Long because it exceeds Int.MAX_VALUE, and toInt() gives the same ARGB
        // bits as a signed Int.
        assertEquals(0xFF00AA00.toInt(), ThemeColor.POST_TINT.colorInt(app))
        // A value that cannot be parsed as a colour is ignored, and the resource colour is used
        // instead.
        assertEquals(app.getColor(R.color.wall_text), ThemeColor.WALL_TEXT.colorInt(app))
    }

    @Test
    fun inputValidationMarksTheFieldThatFails() {
        val field = EditText(activity)
        field.setText("ada@example")
        // An address with no dot after the @ is refused, and the error is set on the field itself.
        assertFalse(InputValidator.validateEmail(field))
        assertNotNull(field.error)
        field.setText(" ada@example.org ")
        // Surrounding spaces do not make the address fail.
        assertTrue(InputValidator.validateEmail(field))

        field.setText("123456789")
        // Nine characters fail and ten pass, so ten is the shortest accepted password.
        assertFalse(InputValidator.validatePassword(field))
        field.setText("1234567890")
        assertTrue(InputValidator.validatePassword(field))

        field.setText("two\nlines")
        assertFalse(InputValidator.validateNoLineBreaks(field))
    }

    /**
     * Each of the count rows is a TextView that shows its position. A minHeight of 100 gives the
     * rows real height, so scrolls have distance to cover.
     */
    private class TextAdapter(private val count: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { minHeight = 100 }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = "$position"
        }
        override fun getItemCount() = count
    }
}
