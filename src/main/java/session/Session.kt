package session

/** The signed-in member's credentials, sent with each request as X-Secret-Id and X-Secret. */
data class Session(val secretId: String, val secret: String)
