package listeners

import app.comments.Attachment
import uk.co.valroro.widgets.sticker.pack.StickerPackData
import uk.co.valroro.widgets.sticker.single.StickerData

/** What the composer hears from its pickers: a sticker chosen, the attachments changed. */
interface CommentInputWidgetVMBase {
    fun onStickerSelected(stickerPack: StickerPackData, sticker: StickerData)
    fun onAttachmentsChanged(attachments: List<Attachment>)
}
