package app.platform

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.comments.CommentOrigin
import javax.inject.Inject

/** What became of a request for permissions. */
interface PermissionResultListener {
    fun onGranted()
    fun onDenied()
}

/**
 * Asks the activity's user for permissions that it lacks; the answer, passed on from the
 * activity's onRequestPermissionsResult, goes to the listener of the latest request.
 */
class PermissionHelper @Inject constructor() {
    private var listener: PermissionResultListener? = null
    private var required = true

    /** [required]: without them the listener hears onDenied, else only the granted ones count. */
    fun requestPermissions(activity: Activity, permissions: List<String>, requestCode: CommentOrigin, listener: PermissionResultListener, required: Boolean) {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return listener.onGranted()
        this.listener = listener
        this.required = required
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode.ordinal)
    }

    fun handleResult(activity: Activity, grantResults: IntArray) {
        val listener = listener ?: return
        this.listener = null
        if (grantResults.isNotEmpty() && (if (required) grantResults.all { it == PackageManager.PERMISSION_GRANTED } else grantResults.any { it == PackageManager.PERMISSION_GRANTED })) listener.onGranted() else listener.onDenied()
    }
}
