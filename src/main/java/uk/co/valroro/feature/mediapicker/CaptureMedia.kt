/*
 * Lets a fragment take a photo or other media into a newly created file, after asking for storage
 * and camera permissions. The object is added as a lifecycle observer. A Fragment's ON_CREATE
 * registers the activity-result launcher and the permission request, and ON_DESTROY cancels that
 * request. register must run before requestAndCapture, launch or release, because they read
 * lateinit fields it sets. Between launching the capture and getting its result, the pending
 * callback waits in onCaptured. It reports the file and uri only when the contract returns true.
 */
package uk.co.valroro.feature.mediapicker

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import mediacommon.FileProvider
import app.permission.FileResult
import mediacommon.FileUriProvider
import app.permission.PermissionRequest
import mediacommon.R
import java.io.File

class CaptureMedia(private val contract: ActivityResultContract<Uri, Boolean>, private val type: FileProvider.FileType) : LifecycleEventObserver {

    /**
     * The default dependenciesFactory casts the application context straight to this interface, so
     * that context must implement it unless the factory is replaced before register runs.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface CaptureDependencies {
        val fileProvider: FileProvider
        val permissionFactory: PermissionRequest.Builder
    }

    private lateinit var launcher: ActivityResultLauncher<Uri>
    /**
     * Set just before each launch and invoked only on a true result, so a newer capture replaces
     * an older pending callback.
     */
    private var onCaptured: (() -> Unit)? = null

    /**
     * Recomputed on each read: API 28 and below also asks for WRITE_EXTERNAL_STORAGE, while API 29
     * and above asks only for read and camera.
     */
    private val requiredPermissions: Array<String>
        get() =
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            else arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            )

    // By default the dependencies are provided by the application context
    var dependenciesFactory: (Context) -> CaptureDependencies = { context -> context as CaptureDependencies }
    private lateinit var dependencies: CaptureDependencies
    private lateinit var permissionRequest: PermissionRequest
    private lateinit var source: Fragment

    fun register(fragment: Fragment) {
        source = fragment

        // The application context is passed, so the default factory casts the Application rather
        // than the hosting activity.
        val context: Context = fragment.requireContext().applicationContext
        dependencies = dependenciesFactory(context)
        permissionRequest = dependencies.permissionFactory.forFragment(
            fragment,
            requiredPermissions
        )
        // Registering from ON_CREATE keeps to the Activity Result API rule that launchers are
        // registered before the fragment is started; a false result leaves onCaptured uncalled.
        launcher = fragment.registerForActivityResult(contract) { wasSaved ->
            if (wasSaved) {
                onCaptured?.invoke()
            }
        }
    }

    /**
     * Events from owners that are not a Fragment are ignored, so adding this observer to an
     * activity registers nothing.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (source is Fragment) {
            when (event) {
                Lifecycle.Event.ON_CREATE -> register(source)
                Lifecycle.Event.ON_DESTROY -> release()
                else -> { /* no-op */
                }
            }
        }
    }

    /**
     * Only the permission request is cancelled; the launcher and any pending onCaptured stay as
     * they are.
     */
    fun release() {
        permissionRequest.cancel()
    }

    /** The comment composer's name for [requestAndCapture]. */
    fun launch(onResult: (FileResult) -> Unit) = requestAndCapture(onResult)

    fun requestAndCapture(onResult: (FileResult) -> Unit) {
        // Capture begins only from inside the permission request's callback.
        permissionRequest.request {
            capturePhotoFor(onResult)
        }
    }

    private fun capturePhotoFor(onResult: (FileResult) -> Unit) {
        // When no file can be made, a toast is shown, onResult is never called and any earlier
        // onCaptured is kept.
        when (val file: File? = dependencies.fileProvider.fileFor(type)) {
            null -> Toast.makeText(
                source.requireContext(),
                R.string.could_not_create_photo,
                Toast.LENGTH_LONG
            ).show()
            else -> {
                val uri: Uri = FileUriProvider.uriFor(
                    file,
                    source.requireContext()
                )
                // The closure holds this file and uri, so the result names exactly the location
                // handed to the launcher.
                onCaptured = {
                    onResult(FileResult(file, uri))
                }
                launcher.launch(uri)
            }
        }
    }
}
