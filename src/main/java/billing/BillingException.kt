package billing

/** A failure of the store: what went wrong ([errorCode]) and the store's account of it. */
class BillingException(val errorCode: ErrorCode, message: String) : Exception(message) {
    val code: ErrorCode get() = errorCode

    constructor(message: String) : this(ErrorCode.FATAL, message)

    enum class ErrorCode {
        FATAL,
        USER_CANCELED,
        SERVICE_UNAVAILABLE,
        BILLING_UNAVAILABLE,
        ITEM_UNAVAILABLE,
        DEVELOPER_ERROR,
        ITEM_ALREADY_OWNED,
        ITEM_NOT_OWNED,
        FEATURE_NOT_SUPPORTED
    }
}
