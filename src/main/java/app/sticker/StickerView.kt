/*
 * Frame layout showing one sticker image: bind observes the view model's sticker LiveData, each
 * value loads its image URL into the inflated ImageView, and a click is forwarded to the bound
 * view model's notifyClicked.
 */
package app.sticker

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.mvvm.Bindable
import images.setAvatarUrl
import uk.co.valroro.lippert.R
import uk.co.valroro.widgets.sticker.single.StickerData

class StickerView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), Bindable<StickerViewModel> {

  override var vm: StickerViewModel? = null

  init {
    LayoutInflater.from(context).inflate(R.layout.widget_sticker, this, true)
    setOnClickListener {
      vm?.notifyClicked()
    }
  }

  private val stickerObserver = Observer<StickerData?> { setStickerData(it) }

  /**
   * A null sticker or URL leaves the image unchanged.
   */
  private fun setStickerData(stickerData: StickerData?) {
    stickerData?.imageUrl?.let { url ->
      findViewById<ImageView>(R.id.widget_sticker_image).setAvatarUrl(url)
    }
  }

  override fun unbind() {
    vm?.stickerLiveData?.removeObserver(stickerObserver)

    vm = null
  }

  override fun bind(owner: LifecycleOwner, vm: StickerViewModel) {
    // Unbinding first removes the observer from any previous view model, so one view never follows
    // two models.
    unbind()

    this.vm = vm

    vm.stickerLiveData.observe(owner, stickerObserver)
  }
}
