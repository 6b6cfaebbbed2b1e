package messagingservice

/** The backend's chat. Nothing in the build calls it yet. */
interface ChatService
