package app.ext

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.TimeUnit
import p0.j0_2
import p0.l0_2
import uk.co.valroro.kernel.ext.ImmersiveModeController

fun setLightSystemBarsForController(controller: l0_2, isLight: Boolean) {
    applyLightSystemBars(controller, isLight)
}

/**
 * The observer is attached to the view lifecycle, so it ends with the fragment's view, not the
 * fragment.
 */
fun Fragment.enableImmersiveMode(delayBeforeShowingSystemUi: Long = 0, timeUnit: TimeUnit = TimeUnit.MILLISECONDS) {
    val window = requireActivity().window
    // peekDecorView does not create the decor view, so it returns null if none exists yet.
    val controller = l0_2(window, window.peekDecorView())
    viewLifecycleOwner.lifecycle.addObserver(
        ImmersiveModeController(
            delayBeforeShowingSystemUi,
            timeUnit,
            controller
        )
    )
}

fun FragmentActivity.enableImmersiveMode(delayBeforeShowingSystemUi: Long = 0, timeUnit: TimeUnit = TimeUnit.MILLISECONDS) {
    val controller = l0_2(window, window.peekDecorView())
    // This observer follows the whole activity lifecycle.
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
    applyLightSystemBars(l0_2(window, window.peekDecorView()), isLight)
}

fun FragmentActivity.setLightSystemBars(isLight: Boolean) {
    applyLightSystemBars(l0_2(window, window.peekDecorView()), isLight)
}

fun applyLightSystemBars(controller: l0_2, isLight: Boolean) {
    // isLight decides both this value and whether a or e is called in the two blocks below.
    controller.d(if (isLight) 2 else 0)
    j0_2.m_2.b().also {
        if (isLight) controller.a(it) else controller.e(it)
    }
    j0_2.m_2.b().also {
        if (isLight) controller.a(it) else controller.e(it)
    }
}
