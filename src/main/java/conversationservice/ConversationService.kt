package conversationservice

import com.google.gson.annotations.SerializedName
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import uk.co.valroro.disciple.core.kernel.model.entity.Friend
import uk.co.valroro.disciple.core.repository.conversation.model.Conversation
import uk.co.valroro.disciple.core.repository.conversation.model.ConversationMessage

/** The backend's conversations, their messages and the member's friends. */
interface ConversationService {
    /** A page of the member's conversations, newest first; the first page also holds the friend requests. */
    @GET("/api/v1/conversations")
    fun conversations(@Query("page") page: Int): Single<ConversationsDto>

    /** The member's conversations with exactly these other members. */
    @GET("/api/v1/conversations")
    fun conversationsWith(@Query("user_ids") userIds: String): Single<ConversationsDto>

    @GET("/api/v1/conversations/{id}")
    fun conversation(@Path("id") id: String): Single<ConversationDto>

    /** A page of the conversation's messages, newest first. */
    @GET("/api/v1/conversations/{id}/messages")
    fun messages(@Path("id") id: String, @Query("page") page: Int): Single<MessagesDto>

    @POST("/api/v1/conversations/{id}/messages")
    fun createMessage(@Path("id") id: String, @Body message: MessageParamDto): Single<MessageDto>

    /** Marks the message's conversation read up to the message. */
    @POST("/api/v1/messages/{id}/read")
    fun markRead(@Path("id") id: String): Completable

    @GET("/api/v1/friends")
    fun friends(@Query("page") page: String, @Query("per_page") perPage: String): Single<FriendsDto>

    /** The friends whose names hold [query]. */
    @GET("/api/v1/mentions/users")
    fun searchPeople(@Query("query") query: String): Single<PeopleDto>

    /** The members that a search by name found. */
    class PeopleDto(val users: List<uk.co.valroro.disciple.core.kernel.model.entity.Friend> = emptyList())

    @GET("/api/v1/friends")
    fun searchFriends(@Query("search") query: String): Single<FriendsDto>

    class ConversationsDto(
        val conversations: List<Conversation>?,
        @SerializedName("friend_requests") val friendRequests: List<Friend>?,
        @SerializedName("next_page") val nextPage: Int?
    )

    class ConversationDto(val conversation: Conversation)

    class MessagesDto(val messages: List<ConversationMessage>?, @SerializedName("next_page") val nextPage: Int?)

    class MessageDto(val message: ConversationMessage)

    class MessageParamDto(val content: String)

    class FriendsDto(val friends: List<Friend>?)
}
