package bus

import io.reactivex.subjects.PublishSubject

/** The app-wide bus that a post's widgets post their events on, such as a vote on a post's poll. */
object EventBus {
    private val events = PublishSubject.create<Any>()

    fun post(event: Any) = events.onNext(event)
}

/** A vote on the poll of the post [postId] was counted. */
data class PollVoteEvent(val postId: String)
