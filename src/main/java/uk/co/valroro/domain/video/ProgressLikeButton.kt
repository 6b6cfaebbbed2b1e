/*
 * Shows a progress spinner in place of the like button's image and label while a request is
 * pending. The children are inflated into this layout in onFinishInflate.
 */
package uk.co.valroro.domain.video

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import uk.co.valroro.lippert.R

class ProgressLikeButton(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs) {

    private lateinit var progressBar: ProgressBar
    private lateinit var imageView: View
    private lateinit var textView: View

    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.progress_like_button, this)
        progressBar = findViewById(R.id.like_progress)
        imageView = findViewById(R.id.like_btn_img)
        textView = findViewById(R.id.like_text)
    }

    /**
     * The views are lateinit, so calling this before onFinishInflate has run throws.
     */
    fun setLoading(loading: Boolean) {
        progressBar.isVisible = loading
        imageView.isVisible = !loading
        textView.isVisible = !loading
    }
}
