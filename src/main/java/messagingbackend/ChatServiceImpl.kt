package messagingbackend

import messagingservice.ChatService
import uk.co.valroro.disciple.backend.service.messaging.ChatServiceRetrofit

/** ChatService over HTTP. */
class ChatServiceImpl(chatServiceRetrofit: ChatServiceRetrofit) : ChatService by chatServiceRetrofit
