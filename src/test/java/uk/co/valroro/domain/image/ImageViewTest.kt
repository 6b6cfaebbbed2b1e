/*
 * Opens the image viewer through NavigationHandler.showImages from a StartupActivity host. It then
 * builds ImageViewActivity from the intent the host started and checks the pager's position and
 * its two arrows. With two images and start index 1, the pager opens on the second image, showing
 * the left arrow and hiding the right one. Tapping left moves to index 0 and swaps which arrow
 * shows.
 */
package uk.co.valroro.domain.image

import android.view.View
import androidx.viewpager.widget.ViewPager
import app.platform.NavigationHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.valroro.activity.StartupActivity
import uk.co.valroro.lippert.R

@RunWith(RobolectricTestRunner::class)
class ImageViewTest {

    @Test
    fun aPostsPicturesShowFullScreenFromTheOneTappedWithArrowsToTheOthers() {
        // The host is built but never set up; it only has to start the next activity.
        val host = Robolectric.buildActivity(StartupActivity.EntryPoint::class.java).get()
        NavigationHandler.from(host).showImages(arrayListOf("http://127.0.0.1/a.jpg", "http://127.0.0.1/b.jpg"), 1)
        // The shadow records the intent instead of launching it, so the viewer is built from that
        // intent and receives the image list and start index.
        val viewer = Robolectric.buildActivity(ImageViewActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()

        val pager = viewer.findViewById<ViewPager>(R.id.image_pager)
        // Pairing the count with the current item checks both values in one assertion: two pages,
        // opened at index 1.
        assertEquals(2 to 1, pager.adapter!!.count to pager.currentItem)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), listOf(R.id.content_image_container_left_arrow, R.id.content_image_container_right_arrow).map { viewer.findViewById<View>(it).visibility })

        viewer.findViewById<View>(R.id.content_image_container_left_arrow).performClick()
        assertEquals(0, pager.currentItem)
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), listOf(R.id.content_image_container_left_arrow, R.id.content_image_container_right_arrow).map { viewer.findViewById<View>(it).visibility })
    }
}
