/*
 * A function object that colors the system bars to match a view. It finds the view's host activity
 * by unwrapping context wrappers, then sets the navigation and status bar colors and picks light
 * or dark bar icons from the color's luminance. Nothing happens when no FragmentActivity is found.
 */
package app.ui

import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.P
import android.view.View
import android.view.Window
import android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
import androidx.fragment.app.FragmentActivity
import androidx.core.view.WindowInsetsControllerCompat

object SystemBarColorizer: ((View, Int) -> Unit) {

    override fun invoke(view: View, color: Int) {
        setBarColors(view, color)
    }

    fun setBarColors(view: View, color: Int) {
        val window = view
            .findHostActivity()
            ?.window

        // Checking only the status bar color also skips the navigation bar update whenever the
        // status bar already has that color.
        if (window == null || window.statusBarColor == color) return

        applyNavigationBarColor(window, color)
        applyStatusBarColor(window, color)
    }

    fun applyNavigationBarColor(window: Window, color: Int) {
        // Bright colors get light-appearance bars, meaning dark icons, so the icons stay visible
        // against the background.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightNavigationBars = color.isBright()

        window.apply {
            // Android applies the window's bar colors only when the window draws the system bar
            // backgrounds.
            addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            navigationBarColor = color

            if (SDK_INT >= P) { // Starting from Android 9 need to set color here too
                navigationBarDividerColor = color
            }
        }
    }

    fun applyStatusBarColor(window: Window, color: Int) {
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = color.isBright()
        window.statusBarColor = color
    }

    fun View.findHostActivity(): FragmentActivity? {
        var context = context
        // Walks down baseContext links until a FragmentActivity turns up or the context is no
        // longer a wrapper.
        while (context is ContextWrapper) {
            if (context is FragmentActivity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    private fun Int.isBright(): Boolean {
        // Example: white has luminance 1.0 and counts as bright; black at 0.0 does not; the cutoff
        // is 0.5.
        return Color.luminance(this) >= 0.5f
    }
}
