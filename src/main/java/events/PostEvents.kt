package events

import io.reactivex.subjects.PublishSubject
import uk.co.valroro.disciple.core.repository.posts.model.entity.Post

/** A post that the member made. */
class PostCreatedEvent(val post: Post)

/** A post that the member edited, as it now stands. */
class PostUpdatedEvent(val post: Post)

/** The member's new and edited posts, for the screens that show them. */
object PostEvents {
    private val events = PublishSubject.create<Any>()

    fun publish(event: Any) = events.onNext(event)
}
