package uk.co.valroro.widgets.image

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/** Takes the view out of the layout once it has faded out; a cancelled fade leaves it. */
class FadeOutListener(private val view: View) : AnimatorListenerAdapter() {
    private var cancelled = false

    override fun onAnimationCancel(animation: Animator) {
        cancelled = true
    }

    override fun onAnimationEnd(animation: Animator) {
        if (!cancelled) view.visibility = View.GONE
    }
}
