/*
 * Inflates the processing-post layout and stores a ProcessingState as its bound value. It neither
 * observes nor displays anything from that state.
 */
package uk.co.valroro.widgets.processing

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import androidx.lifecycle.LifecycleOwner

import processing.ProcessingState

import app.mvvm.Bindable

import uk.co.valroro.lippert.R

class ProcessingImageWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), Bindable<ProcessingState> {

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_processing_post, this, true)
    }

    /**
     * No observer is registered, so owner is unused and unbind only clears the stored reference.
     */
    override fun bind(owner: LifecycleOwner, vm: ProcessingState) {
        unbind()
        this.vm = vm
    }

    override fun unbind() {
        vm = null
    }

    override var vm: ProcessingState? = null
}
