/*
 * Nests the view built by RecyclerFragment inside the circular_reveal_activity layout and animates
 * its content container with a circular reveal. The circle is centred on a point taken from the
 * fragment arguments. onCreateView nests the view and reads that point, and onViewCreated starts
 * the growing reveal. handleBack starts the shrinking hide while the content is visible, and
 * subclasses react through onHideStart, onHideEnd and onShowEnd.
 */
package app.fragment

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import actionbar.ActionBarConfig
import uk.co.valroro.lippert.R

open class CircularRevealFragment : RecyclerFragment() {
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Centre of both circles, in the content view's own coordinates; it stays 0, the top-left
     * corner, when the arguments lack the keys.
     */
    private var fabX: Int = 0
    private var fabY: Int = 0

    companion object {
        private const val fabXKey = "KEY_FAB_X"
        private const val fabYKey = "KEY_FAB_Y"

        val fabXKeyName get() = fabXKey
        val fabYKeyName get() = fabYKey

        /**
         * Builds the arguments read in onCreateView; for example createArgs(540, 1700) makes the
         * circle grow from x 540, y 1700 of the content view.
         */
        fun createArgs(fabX: Int, fabY: Int): Bundle {
            return Bundle().apply {
                putInt(fabXKeyName, fabX)
                putInt(fabYKeyName, fabY)
            }
        }
    }

    /**
     * Runs on every view creation, so the reveal plays again whenever the view is rebuilt.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        animateReveal()
    }

    /**
     * Returns false after starting a hide while the content is visible; once the hide ends the
     * content is GONE, so a later call returns true, as it does when there is no view.
     */
    override fun handleBack(): Boolean {
        view?.findViewById<View>(R.id.content)?.let {
            if (it.visibility == View.VISIBLE) {
                animateHide()
                return false;
            }
        }
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.circular_reveal_activity, container, false)

        root.findViewById<ViewGroup>(R.id.content).addView(view)
        // getInt yields 0 for a missing key and the elvis covers absent arguments, so both cases
        // fall back to 0.
        fabX = arguments?.getInt(fabXKey) ?: 0
        fabY = arguments?.getInt(fabYKey) ?: 0

        return root
    }

    override fun createScreenConfig(): ActionBarConfig? {
        return null
    }

    fun animateHide() {
        onHideStart()
        val revealed = requireView().findViewById<View>(R.id.content)
        // The work is posted so that the view's width and height are read after layout, not as 0.
        // By then the screen may have left (back goes on while it hides): a detached view can't animate.
        revealed.post {
            if (revealed.isAttachedToWindow) runHideAnimation(this, revealed)
        }
    }

    fun animateReveal() {
        val revealed = requireView().findViewById<View>(R.id.content)
        revealed.post {
            runRevealAnimation(this, revealed)
        }
    }

    open fun onHideStart() {

    }

    open fun onHideEnd() {

    }

    open fun onShowEnd() {

    }

    private fun runHideAnimation(fragment: CircularRevealFragment, revealed: View) {
        // The radius shrinks from the larger side to 0; for a 1080 by 1920 content view it starts
        // at 1920.
        val anim = ViewAnimationUtils.createCircularReveal(revealed, fragment.fabX, fragment.fabY, Math.max(revealed.width, revealed.height).toFloat(), 0f);
        anim.duration = fragment.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // GONE is what makes a later handleBack return true; onHideEnd is called after it.
                revealed.visibility = View.GONE
                fragment.onHideEnd()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        anim.start()
    }

    private fun runRevealAnimation(fragment: CircularRevealFragment, revealed: View) {
        val anim = ViewAnimationUtils.createCircularReveal(revealed, fragment.fabX, fragment.fabY, 0f, Math.max(revealed.width, revealed.height).toFloat());
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // The fragment may have been removed while the animation ran, and onShowEnd is
                // skipped then.
                if (fragment.isAdded) {
                    fragment.onShowEnd()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        anim.duration = fragment.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
        // Made visible just before start so the content shows only inside the growing circle; this
        // also lets handleBack hide it again.
        revealed.visibility = View.VISIBLE
        anim.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache.clear()
    }
}
