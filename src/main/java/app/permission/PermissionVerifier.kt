/*
 * Checks permission state through the AndroidX compat helpers. Grants are checked against the
 * application context, and the rationale against an activity, since Android answers that question
 * per activity.
 */
package app.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** Whether the app holds permissions, and whether Android asks to explain why before asking again. */
class PermissionVerifier @Inject constructor(@ApplicationContext private val context: Context) {

    /**
     * Returns true only when every permission is granted. An empty array gives true.
     */
    fun hasPermissions(permissions: Array<String>): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns true when any permission needs an explanation. An empty array gives false.
     */
    fun shouldShowRationale(activity: Activity, permissions: Array<String>): Boolean = permissions.any {
        ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
    }
}
