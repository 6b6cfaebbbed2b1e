/*
 * Shows the archive's media in MediaViewerFragment.ClearingMediaViewerFragment, full screen.
 * launch() builds the fragment's arguments from the items and the start position, and those
 * arguments travel as the activity's extras. onCreate then passes the extras unchanged to the
 * fragment.
 */
package uk.co.valroro.domain.video

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.mediaviewer.MediaViewerFragment
import dagger.hilt.android.AndroidEntryPoint
import uk.co.valroro.lippert.R

/** The media viewer on a screen of its own: the archive's pictures and videos, swiped one by one. */
@AndroidEntryPoint(AppCompatActivity::class)
class MediaViewActivity : Hilt_MediaViewActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_view)
        // The fragment is added only on a first creation; after a recreation the fragment manager
        // brings back the existing fragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.media_container, MediaViewerFragment.ClearingMediaViewerFragment::class.java, intent.extras)
                .commit()
        }
    }

    companion object {
        /**
         * The bundle from createArguments is all the data the viewer receives.
         */
        fun launch(activity: Activity, items: List<MediaItem>, position: Int) =
            activity.startActivity(Intent(activity, MediaViewActivity::class.java).putExtras(MediaViewerFragment.createArguments(items, position)))
    }
}
