/*
 * Holds one sticker in LiveData for StickerView and reports clicks on it to an optional listener;
 * id tracks the sticker set last.
 */
package app.sticker

import androidx.lifecycle.MutableLiveData
import app.viewmodel.Identifiable
import uk.co.valroro.widgets.sticker.single.StickerData

class StickerViewModel(
  private val listener: StickerListener? = null
) : Identifiable {

  override var id: String = ""
  private val selectedSticker = MutableLiveData<StickerData>()

  val stickerLiveData: MutableLiveData<StickerData>
    get() = selectedSticker

  fun notifyClicked() {
    // Does nothing until setSticker has run or when no listener was given.
    selectedSticker.value?.let {
      listener?.onStickerSelected(it)
    }
  }

  fun setSticker(sticker: StickerData) {
    selectedSticker.setValue(sticker)
    id = sticker.id
  }
}
