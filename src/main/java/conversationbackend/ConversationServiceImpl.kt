package conversationbackend

import conversationservice.ConversationService
import uk.co.valroro.disciple.backend.service.conversation.ConversationServiceRetrofit

/** ConversationService over HTTP. */
class ConversationServiceImpl(conversationServiceRetrofit: ConversationServiceRetrofit) : ConversationService by conversationServiceRetrofit
