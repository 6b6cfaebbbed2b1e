/*
 * Watches an attached EditText, finds the first web URL in its text with the platform's WEB_URL
 * pattern, asks the repository for that link's preview, and draws the card that the repository
 * later emits into the attached container. Attaching the input starts the watching, pause stops it
 * and drops the subscriptions, and resume starts it again and re-reads the current text.
 * previewUrl keeps the link that is shown or was asked for, so edits that keep the same link make
 * no new request. Each time a card is drawn or cleared, the listeners registered through Shown are
 * told.
 */
package ui

import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import uk.co.valroro.disciple.core.repository.precard.PreviewCardRepository
import uk.co.valroro.disciple.core.service.posts.dto.ExternalLinkDto
import uk.co.valroro.lippert.R

/**
 * The preview card of the first link in a text being written: it shows under the text once the
 * backend has read the linked page, and goes when the link goes.
 */
class PreviewCardPresenter(private val inflater: LayoutInflater, private val repository: PreviewCardRepository) {
    private val disposables = CompositeDisposable()
    private var container: LinearLayout? = null
    private var input: EditText? = null
    private val shownListeners = mutableListOf<() -> Unit>()
    /**
     * Keeps resume from subscribing to onCardLoaded twice, and makes onText ignore text changes
     * while paused.
     */
    private var watching = false

    /** The link whose card shows, or null. */
    var previewUrl: String? = null
        private set

    /** The card that shows, or null. */
    var previewCard: ExternalLinkDto? = null
        private set

    /** Tells of each time a card shows or goes. */
    inner class Shown {
        fun observe(listener: () -> Unit) {
            shownListeners += listener
        }
    }

    fun previewShown() = Shown()

    fun attachPreviewView(view: LinearLayout) {
        container = view
    }

    fun attachInput(editText: EditText) {
        input = editText
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) = onText(s)
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        })
        resume(true)
    }

    fun pause() {
        watching = false
        disposables.clear()
        repository.unsubscribe()
    }

    /** Follows the text again; [reload] asks for the card of its link anew. */
    fun resume(reload: Boolean) {
        if (input == null || watching) return
        watching = true
        repository.onCardLoaded().observeOn(AndroidSchedulers.mainThread()).subscribe({ show(it.externalLink) }, {}).addTo(disposables)
        // Clearing previewUrl makes the next onText treat the link as new, so it is asked for
        // again even if the text is unchanged.
        if (reload) previewUrl = null
        input?.text?.let(::onText)
    }

    private fun onText(text: CharSequence) {
        if (!watching) return
        val link = Patterns.WEB_URL.matcher(text).takeIf { it.find() }?.group()
        // If the link is the same as before, or still null, there is nothing to do: typing more
        // words after a URL keeps the same first match and skips the request.
        if (link == previewUrl) return
        previewUrl = link
        // Without a link the card is cleared at once, with no wait for the repository.
        if (link == null) return show(null)
        repository.subscribeToChannel(link)?.let { channel -> repository.getLinkPreview(channel).subscribe({}, {}).addTo(disposables) }
    }

    private fun show(card: ExternalLinkDto?) {
        val view = container ?: return
        // A card that arrives after the link was deleted is dropped, so the container empties
        // instead of showing a card for a link that is gone.
        previewCard = card?.takeIf { previewUrl != null }
        view.removeAllViews()
        previewCard?.let {
            val cardView = inflater.inflate(R.layout.link_preview_card, view, false)
            cardView.findViewById<TextView>(R.id.link_title).text = it.ogMetadata.title ?: previewUrl
            cardView.findViewById<TextView>(R.id.link_site).text = it.ogMetadata.siteName ?: it.canonicalUrl
            it.ogMetadata.imageUrl?.let { image -> Glide.with(cardView).load(image).into(cardView.findViewById<ImageView>(R.id.link_image)) }
            view.addView(cardView)
        }
        view.visibility = if (previewCard == null) View.GONE else View.VISIBLE
        shownListeners.forEach { it() }
    }
}
