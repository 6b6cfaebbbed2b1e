/*
 * Loads sticker packs when start is called and keeps them in two LiveData fields: the packs, and
 * every pack's stickers flattened into StickerViewModels. Each view model gets this session as its
 * StickerListener, so a tap comes back to onStickerSelected. That method finds the owning pack and
 * passes the pack and sticker to the comment input. The subscription goes into the caller's
 * CompositeDisposable, and its owner disposes it.
 */
package stickerpicker

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.sticker.StickerListener
import app.sticker.StickerViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import listeners.CommentInputWidgetVMBase
import stickers.StickersRepository
import uk.co.valroro.widgets.sticker.pack.StickerPackData
import uk.co.valroro.widgets.sticker.single.StickerData

/** The composer's sticker picker: the packs, loaded when the panel opens; a sticker chosen goes to [listener]. */
class StickerSession(
    private val context: Context,
    private val stickersRepository: StickersRepository,
    private val listener: CommentInputWidgetVMBase,
    private val disposables: CompositeDisposable
) : StickerListener {
    /**
     * Kept only to look up which pack a chosen sticker belongs to.
     */
    private val packs = MutableLiveData<List<StickerPackData>>(emptyList())
    private val stickers = MutableLiveData<List<StickerViewModel>>(emptyList())

    /** The stickers of every pack, one view model each. */
    val stickerItems: LiveData<List<StickerViewModel>> get() = stickers

    /**
     * Each call starts a new load and adds its own disposable. Whichever load succeeds replaces
     * both lists.
     */
    fun start() {
        // Results are observed on the main thread because setting LiveData.value is only allowed
        // there. A failure is only printed, and the lists keep their previous contents, which
        // start out empty.
        disposables.add(stickersRepository.stickerPacks()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loaded ->
                packs.value = loaded
                // Keeps pack order, then sticker order within each pack. For example, packs of 3
                // and 2 stickers give 5 view models.
                stickers.value = loaded.flatMap { pack -> pack.stickers.map { StickerViewModel(this).apply { setSticker(it) } } }
            }, { it.printStackTrace() }))
    }

    override fun onStickerSelected(sticker: StickerData) {
        // Matches with contains, so sticker equality decides the match. The first pack that holds
        // the sticker wins. A sticker found in no loaded pack is dropped without notice.
        val pack = packs.value.orEmpty().firstOrNull { it.stickers.contains(sticker) } ?: return
        listener.onStickerSelected(pack, sticker)
    }
}
