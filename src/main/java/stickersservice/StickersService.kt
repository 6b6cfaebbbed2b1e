/*
 * Retrofit interface for the sticker packs endpoint. Its response is an object whose
 * "sticker_packs" array holds the packs.
 */
package stickersservice

import io.reactivex.Single
import retrofit2.http.GET
import uk.co.valroro.widgets.sticker.pack.StickerPackData

/** The backend's stickers that comments attach, by pack. */
interface StickersService {
    /**
     * Takes no parameters and emits a single parsed response.
     */
    @GET("/api/v1/sticker_packs")
    fun stickerPacks(): Single<StickerPacksDto>
}

/**
 * The annotation maps the JSON key "sticker_packs" onto this property.
 */
class StickerPacksDto(@com.google.gson.annotations.SerializedName("sticker_packs") val stickerPacks: List<StickerPackData> = emptyList())
