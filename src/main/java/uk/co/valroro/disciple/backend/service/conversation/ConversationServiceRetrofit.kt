/*
 * create lets the Retrofit it is given implement ConversationService at runtime, so its calls are
 * sent through that instance's client and converters.
 */
package uk.co.valroro.disciple.backend.service.conversation

import conversationservice.ConversationService
import retrofit2.Retrofit

/** Retrofit's client of ConversationService's endpoints. */
interface ConversationServiceRetrofit : ConversationService {
    companion object {
        fun create(retrofit: Retrofit): ConversationServiceRetrofit = retrofit.create(ConversationServiceRetrofit::class.java)
    }
}
