package uk.co.valroro.widgets.sticker.pack

import uk.co.valroro.widgets.sticker.single.StickerData

/** A pack of stickers, by its name. */
data class StickerPackData(val id: String, val name: String, val stickers: List<StickerData>)
