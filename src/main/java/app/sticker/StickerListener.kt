/*
 * Callback that StickerViewModel uses to report a click on its sticker.
 */
package app.sticker

import uk.co.valroro.widgets.sticker.single.StickerData

interface StickerListener {
  fun onStickerSelected(sticker: StickerData)
}
