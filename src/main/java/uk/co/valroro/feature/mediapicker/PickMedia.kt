/*
 * Lets an Activity or a Fragment pick one or many media uris after asking for storage read
 * permission, and turns each uri into a PickResult built with the application context. As a
 * lifecycle observer, it registers on ON_CREATE according to the owner's type and cancels the
 * permission request on ON_DESTROY. It borrows CaptureMedia's dependency entry point only for its
 * permission factory. The Boolean passed to the contract chooses multiple selection. Each pick
 * replaces the stored callback, so only the latest request receives uris.
 */
package uk.co.valroro.feature.mediapicker

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import media.PickResult
import app.permission.PermissionRequest

class PickMedia(private val contract: ActivityResultContract<Boolean, List<Uri>>) : LifecycleEventObserver {

    /**
     * Unlike CaptureMedia, no CAMERA permission is asked for; API 28 and below also asks for write
     * access.
     */
    private val requiredPermissions: Array<String>
        get() = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    // By default the dependencies are provided by the application context
    var dependenciesFactory: (Context) -> CaptureMedia.CaptureDependencies = { context -> context as CaptureMedia.CaptureDependencies }
    private lateinit var launcher: ActivityResultLauncher<Boolean>
    /**
     * Wraps the caller's callback, mapping raw uris to PickResults; it is null until the first
     * pick.
     */
    private var onResult: ((uris: List<Uri>) -> Unit)? = null
    private lateinit var dependencies: CaptureMedia.CaptureDependencies
    private lateinit var context: Context
    private lateinit var permissionRequest: PermissionRequest

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            // Owners that are neither a Fragment nor a ComponentActivity get nothing registered.
            when (source) {
                is Fragment -> registerFragment(source)
                is ComponentActivity -> registerActivity(source)
            }
        }

        // Runs for any owner type, so permissionRequest must already have been set by a register
        // call.
        if (event == Lifecycle.Event.ON_DESTROY) {
            release()
        }
    }

    /**
     * The public register methods let callers register without going through the lifecycle
     * observer.
     */
    fun registerActivity(activity: ComponentActivity) {
        context = activity.applicationContext
        dependencies = dependenciesFactory(context)
        permissionRequest = dependencies.permissionFactory.forActivity(activity, requiredPermissions)
        launcher = activity.registerForActivityResult(contract) { data -> onResult?.invoke(data) }
    }

    fun registerFragment(fragment: Fragment) {
        context = fragment.requireContext().applicationContext
        dependencies = dependenciesFactory(context)
        launcher = fragment.registerForActivityResult(contract) { data -> onResult?.invoke(data) }
        permissionRequest = dependencies.permissionFactory.forFragment(fragment, requiredPermissions)
    }

    fun release() {
        permissionRequest.cancel()
    }

    /**
     * Multiple mode passes the whole converted list, including an empty one, to onResult.
     */
    fun pickWithPermission(onResult: (result: List<PickResult>) -> Unit) {
        permissionRequest.request {
            pickMedia(onResult, true)
        }
    }

    /** The comment composer's name for [pickSingle]. */
    fun launch(onResult: (singleResult: PickResult) -> Unit) = pickSingle(onResult)

    fun pickSingle(onResult: (singleResult: PickResult) -> Unit) {
        permissionRequest.request {
            // Only the first result is kept: three picked uris give one callback with the first,
            // and an empty list gives no callback at all.
            pickMedia({ results -> results.firstOrNull()?.let(onResult) }, false)
        }
    }

    private fun pickMedia(onResult: (result: List<PickResult>) -> Unit, multipleMode: Boolean) {
        // Picked uris are turned into results with the application context
        this.onResult = { uris -> onResult(uris.map { uri -> PickResult(context, uri) }) }
        launcher.launch(multipleMode)
    }
}
