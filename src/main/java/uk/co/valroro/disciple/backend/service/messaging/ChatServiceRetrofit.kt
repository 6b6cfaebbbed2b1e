/*
 * ChatService is implemented at runtime by the Retrofit passed to create, using its client and
 * converters.
 */
package uk.co.valroro.disciple.backend.service.messaging

import messagingservice.ChatService
import retrofit2.Retrofit

/** Retrofit's client of ChatService's endpoints. */
interface ChatServiceRetrofit : ChatService {
    companion object {
        fun create(retrofit: Retrofit): ChatServiceRetrofit = retrofit.create(ChatServiceRetrofit::class.java)
    }
}
