package app.livechat

import app.viewmodel.Identifiable

/** A message of a live stream's chat: who sent it and what it says. */
data class LiveChatMessage(override val id: String, val username: String, val message: String) : Identifiable
