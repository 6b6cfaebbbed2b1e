/*
 * A FrameLayout that fills its parent and inflates a fixed placeholder layout. It meets
 * Bindable<IdViewModel>, but bind and unbind do nothing.
 */
package app.presentation

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import app.mvvm.Bindable
import uk.co.valroro.lippert.R

class ScreenView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), Bindable<IdViewModel> {

  override var vm: IdViewModel? = null // TODO - are we handling unrendered views?

  init {
    // Set in init so the view fills its parent even when created from code.
    layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
    )

    // TODO - change
    LayoutInflater.from(context).inflate(
        R.layout.item_nothing_here,
        this,
        true
    )
  }

  /**
   * Ignores both arguments, so vm stays null unless it is assigned directly.
   */
  override fun bind(lifecycleOwner: LifecycleOwner, vm: IdViewModel) {
  }

  override fun unbind() = Unit
}
