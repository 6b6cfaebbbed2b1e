package uk.co.valroro.widgets.sticker.single

/** A sticker, by its picture. */
data class StickerData(val id: String, @com.google.gson.annotations.SerializedName("image_url") val imageUrl: String?)
