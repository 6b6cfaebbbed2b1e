package messagingservice

import either.Either
import io.reactivex.Observable
import uk.co.valroro.disciple.core.kernel.model.value.BasicError

/** The app's realtime messaging: the channels it listens on and what arrives on them. */
interface MessagingService {
    /** Each message that arrives, as its channel and its text. */
    fun messages(): Observable<Pair<String, String>>

    fun subscribe(channel: String)

    fun unsubscribe(channel: String)

    fun publish(channel: String, message: Any)

    /** Makes the connection again, with the keys known now, on the channels it listened on. */
    fun reconnect()

    /** How many are on the channel now. */
    fun hereNow(channel: String): Observable<Either<BasicError, Int>>
}
