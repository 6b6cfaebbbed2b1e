/*
 * Walks the archive section of the home shell against a StubServer, as a signed-in member with a
 * bought plan. The row helper finds a row by its text in any RecyclerView on the screen and waits
 * for it, so a visible row also signals that its folder has loaded. openPapers opens the "Papers"
 * folder and waits for its "Set list" item. The tests cover downloading and opening a document,
 * going back through nested screens, items the member does not own, and the dividers of an article
 * list.
 */
package uk.co.valroro.feature.archive

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import testing.buyPlan
import testing.closeScreens
import testing.descendants
import testing.forgetFileProviderRoots
import testing.openHomeShell
import testing.openMenuSection
import testing.signIn
import testing.texts
import testing.waitFor
import testing.waitUntil
import uk.co.valroro.activity.MainActivity
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class ArchiveTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start(StubServer.SEED)
        signIn("ada@example.org", "lovelace1815")
        buyPlan("token-24")
        // forgetFileProviderRoots runs both here and in tearDown, so each test starts and ends
        // with it applied.
        forgetFileProviderRoots()
    }

    @After
    fun tearDown() {
        closeScreens()
        server.stop()
        forgetFileProviderRoots()
        BillingClient.purchases.clear()
    }

    /** The archive's row showing [name], once its folder has loaded. */
    private fun MainActivity.EntryPoint.row(name: String): View = waitFor {
        window.decorView.descendants().filterIsInstance<RecyclerView>().flatMap { list -> (0 until list.childCount).map(list::getChildAt) }
            .firstOrNull { name in it.texts() }
    }!!

    private fun MainActivity.EntryPoint.openPapers() {
        openMenuSection("Archive")
        row("Papers").performClick()
        row("Set list")
    }

    @Test
    fun aMemberOpensTheArchiveFoldersAndDownloadsADocumentWhichThenOpens() {
        val home = openHomeShell().get()
        home.openMenuSection("Archive")
        home.row("Papers").performClick()

        home.row("Set list").findViewById<View>(R.id.download_button).performClick()
        // The download lands in the app's external files directory "DocumentDownloads4", named
        // after the item with .pdf added.
        val file = File(home.getExternalFilesDir("DocumentDownloads4"), "Set list.pdf")
        waitUntil { file.length() > 0 }
        // "%PDF" is the header that every PDF file begins with.
        assertTrue(String(file.readBytes()).startsWith("%PDF"))
        // the downloaded document opens in a PDF reader, from the app's own copy
        val chooser = waitFor { generateSequence { shadowOf(home).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER } }!!
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", view.type)
        // A content scheme means the reader receives the file through a content provider rather
        // than as a file path.
        assertEquals("content", view.data?.scheme)
    }

    @Test
    fun backGoesUpOneScreenFromAnArticleAndANestedFolderUnderTheArchivesOwnBar() {
        val home = openHomeShell().get()
        home.openPapers()
        // the bar names no screen before the archive
        assertEquals("", home.findViewById<android.widget.TextView>(R.id.toolbarTitle).text.toString())
        home.row("Tour diary").performClick()
        waitFor { home.findViewById<View>(R.id.app_web_view) }!!
        // The first back press leaves the article for the folder, and the second leaves Papers for
        // the archive's top level, where "Photos and films" is listed.
        @Suppress("DEPRECATION") home.onBackPressed()
        home.row("Set list")
        @Suppress("DEPRECATION") home.onBackPressed()
        home.row("Photos and films")
        assertTrue(home.findViewById<View>(R.id.app_web_view) == null && home.window.decorView.texts().none { it == "Set list" })
    }

    @Test
    fun anItemThatTheMemberDoesNotOwnOffersNoDownloadAndOpensItsPurchase() {
        val home = openHomeShell().get()
        home.openPapers()
        assertTrue(home.row("Set list").findViewById<View>(R.id.download_image).isShown)
        val locked = home.row("Tour book")
        assertFalse(locked.findViewById<View>(R.id.download_image).isShown)
        assertTrue(locked.findViewById<View>(R.id.ribbon_top).isShown)

        // the item is for sale: the purchase dialog, not the document
        locked.performClick()
        waitFor { home.supportFragmentManager.findFragmentByTag("PURCHASE_DIALOG") }!!
        // (the home shell's own request for permissions aside)
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }.none { it.action == Intent.ACTION_CHOOSER || it.action == Intent.ACTION_VIEW })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "h1000dp")
    fun anArticleListDrawsALineBetweenItsRowsAndNoneUnderTheLast() {
        // The seeded folder is changed on the server before the shell opens, so "Papers" loads as
        // an article list.
        server.state().getAsJsonArray("archive").map { it.asJsonObject }.first { it["name"].asString == "Papers" }.addProperty("view_type", "article_list")
        val home = openHomeShell().get()
        home.openPapers()
        val list = home.row("Set list").parent as RecyclerView
        // A red drawable 4 pixels tall replaces each divider, so a line shows up as a red pixel.
        val divider = object : ColorDrawable(Color.RED) { override fun getIntrinsicHeight() = 4 }
        (0 until list.itemDecorationCount).map(list::getItemDecorationAt).filterIsInstance<DividerItemDecoration>().forEach { it.setDrawable(divider) }
        list.invalidateItemDecorations()
        // The decorations are invalidated and the looper idled so the new drawable is in place
        // before drawing.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val picture = Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888).also { list.draw(Canvas(it)) }
        val rows = (0 until list.childCount).map(list::getChildAt)
        // every row is shown, the last with room under it
        assertEquals(list.adapter!!.itemCount - 1, list.getChildAdapterPosition(rows.last()))
        // The +1 keeps the sampled point below the last row inside the bitmap.
        assertTrue(rows.last().bottom + 1 < list.height)
        assertEquals(Color.RED, picture.getPixel(list.width / 2, rows.first().bottom + 1))
        assertTrue(picture.getPixel(list.width / 2, rows.last().bottom + 1) != Color.RED)
    }
}
