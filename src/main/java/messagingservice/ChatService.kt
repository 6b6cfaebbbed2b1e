package messagingservice

import app.livechat.LiveChatMessage
import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The backend's part of a live stream's chat: a member's message goes to it, and it sends the
 * message out on the live stream's realtime channel (only verified staff hold the key to publish there).
 */
interface ChatService {
    @POST("/api/v1/live_streams/{id}/messages")
    fun sendMessage(@Path("id") streamId: String, @Body message: LiveChatMessage): Completable
}
