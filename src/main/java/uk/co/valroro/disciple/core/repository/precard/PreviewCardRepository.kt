package uk.co.valroro.disciple.core.repository.precard

import com.google.gson.annotations.SerializedName
import either.Either
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import uk.co.valroro.disciple.core.service.precard.PrecardService
import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.disciple.core.service.posts.dto.ExternalLinkDto
import javax.inject.Inject

/** A link's preview card as the backend reads it from the linked page. */
class PreviewCardResponse(@SerializedName("external_link") val externalLink: ExternalLinkDto? = null)

/**
 * The preview cards of the links in a text being written. A link is followed under a channel
 * name (subscribeToChannel); its card, once the backend has read the page, comes to the
 * onCardLoaded observers.
 */
class PreviewCardRepository @Inject constructor(private val service: PrecardService) {
    private val cards = PublishSubject.create<PreviewCardResponse>()
    private val links = mutableMapOf<String, String>()

    /** The channel under which [link]'s card comes, or null for a blank link. */
    @Synchronized
    fun subscribeToChannel(link: String): String? {
        if (link.isBlank()) return null
        return "preview.${link.hashCode()}".also { links[it] = link }
    }

    /** Asks for the card of the link followed under [channel]; it also comes to the onCardLoaded observers. */
    fun getLinkPreview(channel: String): Observable<Either<BasicError, PreviewCardResponse>> {
        val link = synchronized(this) { links[channel] } ?: return Observable.just(Either.Left(BasicError("No link under $channel")))
        return service.previewCard(link).subscribeOn(Schedulers.io()).toObservable()
            .doOnNext { card -> if (synchronized(this) { links.containsKey(channel) }) cards.onNext(card) }
            .map<Either<BasicError, PreviewCardResponse>> { Either.Right(it) }
            .onErrorReturn { Either.Left(BasicError(it)) }
    }

    fun onCardLoaded(): Observable<PreviewCardResponse> = cards

    /** Stops following the links: cards that come later are dropped. */
    @Synchronized
    fun unsubscribe() = links.clear()
}
