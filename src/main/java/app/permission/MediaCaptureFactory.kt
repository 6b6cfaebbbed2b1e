package app.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import dagger.Module
import dagger.Provides
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import mediacommon.FileProvider
import uk.co.valroro.feature.mediapicker.CaptureMedia
import uk.co.valroro.feature.mediapicker.PickMedia

/**
 * Builds the media pickers of a screen. Each is registered with the fragment's lifecycle, so it
 * must be built while the fragment is constructed.
 */
object MediaCaptureFactory {

    /** Picks pictures and videos from the device. */
    fun createPickMedia(fragment: Fragment): PickMedia = PickMedia(PickMediaContract).apply {
        dependenciesFactory = { context -> EntryPoints.get(context, CaptureMedia.CaptureDependencies::class.java) }
        fragment.lifecycle.addObserver(this)
    }

    /** Takes a photo with the camera, into a new file of the app's. */
    fun photoCapture(fragment: Fragment) = capture(fragment, CaptureMedia(ActivityResultContracts.TakePicture(), FileProvider.FileType.IMAGE))

    /** Records a video with the camera, into a new file of the app's. */
    fun videoCapture(fragment: Fragment) = capture(fragment, CaptureMedia(ActivityResultContracts.CaptureVideo(), FileProvider.FileType.VIDEO))

    private fun capture(fragment: Fragment, capture: CaptureMedia) = capture.apply {
        dependenciesFactory = { context -> EntryPoints.get(context, CaptureMedia.CaptureDependencies::class.java) }
        fragment.lifecycle.addObserver(this)
    }

    /** The post screen's names for [createPickMedia]: pictures, and videos. */
    fun imagePicker(fragment: Fragment) = createPickMedia(fragment)

    /** The comment composer's names for the four. */
    fun createCaptureImage(fragment: Fragment) = photoCapture(fragment)
    fun createCaptureVideo(fragment: Fragment) = videoCapture(fragment)
    fun createPickImage(fragment: Fragment) = imagePicker(fragment)
    fun createPickVideo(fragment: Fragment) = videoPicker(fragment)

    fun videoPicker(fragment: Fragment) = createPickMedia(fragment)

    /** The web views' and the profile's name for [createPickMedia]. */
    fun create(fragment: Fragment): PickMedia = createPickMedia(fragment)

    /** Input: whether more than one may be picked. */
    private object PickMediaContract : ActivityResultContract<Boolean, List<Uri>>() {
        override fun createIntent(context: Context, input: Boolean): Intent =
            Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, input)

        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
            if (resultCode != Activity.RESULT_OK || intent == null) return emptyList()
            val clipData = intent.clipData ?: return listOfNotNull(intent.data)
            return (0 until clipData.itemCount).map { clipData.getItemAt(it).uri }
        }
    }
}

@Module
@InstallIn(SingletonComponent::class)
class MediaCaptureModule {
    @Provides
    fun provideFileProvider(@ApplicationContext context: Context) = FileProvider(context)

    @Provides
    fun providePermissionFactory(permissionVerifier: PermissionVerifier) = PermissionRequest.Builder(permissionVerifier)
}
