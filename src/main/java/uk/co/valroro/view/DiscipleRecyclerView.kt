package uk.co.valroro.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import app.recycler.LifecycleViewHolder

/**
 * The app's list: its rows follow the screen's resume and pause, and while it intercepts touches
 * (during a reload) the rows get none.
 */
class DiscipleRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private var interceptTouch = false
    // RecyclerView has a nested RecyclerListener of its own: the app's is named in full here
    var listener: app.recycler.RecyclerListener? = null
        private set

    fun setListener(listener: app.recycler.RecyclerListener?) {
        this.listener = listener
    }

    fun setInterceptTouchEvent(intercept: Boolean) {
        interceptTouch = intercept
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean = interceptTouch || super.onInterceptTouchEvent(e)

    override fun onTouchEvent(e: MotionEvent): Boolean = interceptTouch || super.onTouchEvent(e)

    fun resume() = rows().forEach { it.start() }

    fun pause() = rows().forEach { it.stop() }

    private fun rows() = (0 until childCount).mapNotNull { getChildViewHolder(getChildAt(it)) as? LifecycleViewHolder }
}
