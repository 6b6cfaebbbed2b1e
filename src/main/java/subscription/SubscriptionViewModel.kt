package subscription

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.subscription.SubscriptionRepository
import comments.CommentEvent
import events.Event
import javax.inject.Inject

/** Whether the member has a plan, and the requests for one that the posts' actions make of the screen. */
class SubscriptionViewModel @Inject constructor(private val subscriptionRepository: SubscriptionRepository) {
    private val events = MutableLiveData<Event<CommentEvent>>()

    fun isSubscribed(): Boolean = subscriptionRepository.isSubscribed

    fun hasAccess(): Boolean = isSubscribed()

    /** Whether the member has a plan, as the comments read it. */
    val status: LiveData<app.subscription.SubscriptionStatus>
        get() = MutableLiveData(if (isSubscribed()) app.subscription.SubscriptionStatus.SUBSCRIBED else app.subscription.SubscriptionStatus.NOT_SUBSCRIBED)

    fun events(): LiveData<Event<CommentEvent>> = events

    fun emit(event: CommentEvent) {
        events.value = Event(event)
    }

    /** The paywall is offered; nothing else waits on it. */
    fun requestSubscription() = emit(CommentEvent.Highlight(app.billing.domain.AccountSource.defaults()) {})

    /** The comments' names: an event for the screen, and the paywall for premium in general. */
    fun publish(event: CommentEvent) = emit(event)
    fun show(event: CommentEvent) = emit(event)
    fun showUpsell() = emit(CommentEvent.Highlight(app.billing.domain.AccountSource.defaults()) {})
}
