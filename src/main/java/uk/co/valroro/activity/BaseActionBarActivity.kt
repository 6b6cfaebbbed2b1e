package uk.co.valroro.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.startup.BaseActivity2
import uk.co.valroro.lippert.R

/** The base of the screens that show the app's top bar and host its fragments. */
abstract class BaseActionBarActivity : BaseActivity2() {

    /** From Android 13 on, notifications need the member's permission: it is asked for once. */
    fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || notificationPermissionAsked) return
        notificationPermissionAsked = true
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    /** Whether the member lets the app show notifications on this device. */
    val areNotificationsEnabled: Boolean
        get() = NotificationManagerCompat.from(this).areNotificationsEnabled()

    /** Hides the bottom bar of tabs, for a screen that takes the whole height. */
    fun hideTabBar() {
        findViewById<View>(R.id.bottom_nav_view)?.visibility = View.GONE
    }

    /** Draws the top bar's items again, after what they show has changed. */
    fun updateActionBar() = invalidateOptionsMenu()

    private companion object {
        var notificationPermissionAsked = false
    }
}
