/*
 * Hides or shows the system bars through WindowInsetsControllerCompat for the activity window,
 * from either a Fragment or a FragmentActivity. enableImmersiveMode registers an
 * ImmersiveModeController as a lifecycle observer, which is tied to the view lifecycle for
 * fragments and to the activity lifecycle for activities. The setLightSystemBars variants build a
 * controller and delegate to applyLightSystemBars. That function hides the bars and lets a swipe
 * reveal them briefly when isLight is true, and shows them with default behavior when it is false.
 */
package app.ext

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.TimeUnit
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import uk.co.valroro.kernel.ext.ImmersiveModeController

fun setLightSystemBarsForController(controller: WindowInsetsControllerCompat, isLight: Boolean) {
    applyLightSystemBars(controller, isLight)
}

/**
 * The delay is passed through with its unit and defaults to 0 milliseconds.
 */
fun Fragment.enableImmersiveMode(delayBeforeShowingSystemUi: Long = 0, timeUnit: TimeUnit = TimeUnit.MILLISECONDS) {
    val window = requireActivity().window
    val controller = WindowInsetsControllerCompat(window, window.peekDecorView())
    // viewLifecycleOwner throws when the fragment has no view, so call this between onCreateView
    // and onDestroyView.
    viewLifecycleOwner.lifecycle.addObserver(
        ImmersiveModeController(
            delayBeforeShowingSystemUi,
            timeUnit,
            controller
        )
    )
}

fun FragmentActivity.enableImmersiveMode(delayBeforeShowingSystemUi: Long = 0, timeUnit: TimeUnit = TimeUnit.MILLISECONDS) {
    val controller = WindowInsetsControllerCompat(window, window.peekDecorView())
    lifecycle.addObserver(
        ImmersiveModeController(
            delayBeforeShowingSystemUi,
            timeUnit,
            controller
        )
    )
}

fun Fragment.setLightSystemBars(isLight: Boolean) {
    val window = requireActivity().window
    applyLightSystemBars(WindowInsetsControllerCompat(window, window.peekDecorView()), isLight)
}

fun FragmentActivity.setLightSystemBars(isLight: Boolean) {
    applyLightSystemBars(WindowInsetsControllerCompat(window, window.peekDecorView()), isLight)
}

fun applyLightSystemBars(controller: WindowInsetsControllerCompat, isLight: Boolean) {
    // isLight decides both this value and whether the bars are hidden or shown in the two blocks
    // below.
    controller.systemBarsBehavior = if (isLight) WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE else WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
    WindowInsetsCompat.Type.systemBars().also {
        if (isLight) controller.hide(it) else controller.show(it)
    }
    WindowInsetsCompat.Type.systemBars().also {
        if (isLight) controller.hide(it) else controller.show(it)
    }
}
