package glow

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View

/** The live indicator's glow: the view fades out and in again until stopped. */
class GlowAnimation(private val view: View) {
    private val animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.3f).apply {
        duration = 800
        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
    }

    fun start() = animator.start()

    fun stop() {
        animator.cancel()
        view.alpha = 1f
    }
}
