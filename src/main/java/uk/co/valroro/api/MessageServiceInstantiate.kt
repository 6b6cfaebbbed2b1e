package uk.co.valroro.api

import javax.inject.Inject
import messagingservice.MessagingService

/**
 * Once a staff member's publish key has come, the realtime messaging is made again with it, so
 * that what they send goes out.
 */
class MessageServiceInstantiate @Inject constructor(private val messagingService: MessagingService) {
    fun execute() = messagingService.reconnect()
}
