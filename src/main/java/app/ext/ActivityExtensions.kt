/*
 * Extension helpers for activities and contexts. They tint the navigation and status bars and pick
 * light or dark bar icons from the color's luminance. They find a NavController in the fragment
 * host, read the app's version code on any API level, and count back-stack entries in the nav
 * host. One helper wraps any value in a MutableLiveData.
 */
package app.ext

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.core.view.WindowInsetsControllerCompat
import uk.co.valroro.lippert.R

fun Activity.setNavigationBarColor2(color: Int) {
    // A luminance of 0.5 or more counts as a light color and asks for dark icons, so white (1.0)
    // gives true and black (0.0) gives false.
    val lightNavigationBars = Color.luminance(color) >= 0.5f
    WindowInsetsControllerCompat(window, window.decorView).also {
        it.isAppearanceLightNavigationBars = lightNavigationBars
    }
    window.navigationBarColor = color
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // The divider color setter exists only on API 28 (P) and later.
        window.navigationBarDividerColor = color
    }
}

fun Activity.setStatusBarColor(color: Int) {
    val lightStatusBars = Color.luminance(color) >= 0.5f
    WindowInsetsControllerCompat(window, window.decorView).also {
        it.isAppearanceLightStatusBars = lightStatusBars
    }
    window?.statusBarColor = color
}

/**
 * The extension already compiles to a static method taking (Activity, int), so without a distinct
 * JVM name this function would clash with it.
 */
@JvmName("setStatusBarColorOf")
fun setStatusBarColor(activity: Activity, color: Int) = activity.setStatusBarColor(color)

/**
 * Returns the first non-null NavController found among the top-level fragments. An exception
 * thrown by findNavController is not caught here.
 */
fun FragmentActivity.findChildNavController(): NavController? =
    supportFragmentManager.fragments.firstNotNullOfOrNull { it?.findNavController() }

/**
 * Tries the nav_host_fragment first and scans all fragments only when that fragment is absent. Any
 * IllegalStateException from either lookup is logged and turned into null.
 */
fun FragmentActivity.findNavController2(): NavController? = try {
    supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        ?.let { fragment -> fragment.findNavController() }
        ?: findChildNavController()
} catch (e: IllegalStateException) {
    Log.e("ActivityExtensions", "findNavController()", e)
    null
}

@Suppress("DEPRECATION")
inline val Context.versionCode: Long
    get() {
        try {
            return packageManager.getPackageInfo(packageName, 0).run {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    longVersionCode
                } else {
                    // Before API 28 only the int versionCode exists, so it is widened to Long.
                    versionCode.toLong()
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            throw RuntimeException("Could not get package name: $e")
        }

    }

/**
 * Counts the entries in the nav host's child fragment manager and gives 0 when that host fragment
 * is absent.
 */
inline val FragmentActivity.backStackEntryCount: Int
    get() =
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
            ?.childFragmentManager?.backStackEntryCount ?: 0

/**
 * Each read builds a new MutableLiveData, so two reads give two independent instances.
 */
inline val <T> T.asLiveData: MutableLiveData<T>
    get() = MutableLiveData(this)
