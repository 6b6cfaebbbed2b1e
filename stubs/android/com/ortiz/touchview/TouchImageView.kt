// Stand-in for the TouchImageView library's zoomable image view (served from JitPack, which this
// build does not reach): an ImageView that two fingers zoom between 1x and 4x, telling its
// listener of each change.
package com.ortiz.touchview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

open class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    fun interface OnTouchImageViewListener {
        fun onMove()
    }

    var currentZoom = 1f
        private set

    private var listener: OnTouchImageViewListener? = null

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            setZoom(currentZoom * detector.scaleFactor)
            return true
        }
    })

    fun setOnTouchImageViewListener(listener: OnTouchImageViewListener?) {
        this.listener = listener
    }

    fun setZoom(zoom: Float) {
        currentZoom = zoom.coerceIn(1f, 4f)
        scaleX = currentZoom
        scaleY = currentZoom
        listener?.onMove()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        return true
    }
}
