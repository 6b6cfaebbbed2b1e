/*
 * Supplies sticker packs to the picker. StickersRepositoryImpl fetches them from StickersService
 * and unwraps them.
 */
package stickers

import io.reactivex.Single
import stickersservice.StickersService
import uk.co.valroro.widgets.sticker.pack.StickerPackData

/** The stickers that a comment may attach, by pack. */
interface StickersRepository {
    fun stickerPacks(): Single<List<StickerPackData>>
}

class StickersRepositoryImpl(private val stickersService: StickersService) : StickersRepository {
    /**
     * map takes the list out of the response wrapper. Errors pass through the Single unchanged.
     */
    override fun stickerPacks(): Single<List<StickerPackData>> = stickersService.stickerPacks().map { it.stickerPacks }
}
