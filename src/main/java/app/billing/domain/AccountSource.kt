package app.billing.domain

/** A subscription plan that opens premium content, by its name. */
data class AccountSource(val name: String, val title: String? = null, val imgUrl: String? = null) {
    val id: String get() = name

    /** The plan's key, as the paywall is asked for it. */
    fun key() = name
    val productId: String get() = name
    val key: String get() = name
    val sourceId: String get() = name
    fun value() = name

    companion object {
        /** No plan in particular: the paywall then offers every plan. */
        val all: List<AccountSource> = emptyList()

        /** Premium in general, where no plan in particular is named. */
        fun fallback() = AccountSource(FALLBACK)

        fun createDefault() = fallback()

        /** What every locked post asks for besides its own plans: premium in general. */
        fun defaults() = listOf(fallback())

        /** The order in which plans are offered (the paywall's items): by name. */
        fun comparator() = Order.comparator()

        /** The search's name for [comparator]. */
        fun defaultFilter() = comparator()

        private const val FALLBACK = "premium"
    }

    /** The order in which plans are offered: by name. */
    object Order {
        fun comparator(): Comparator<AccountSource> = compareBy { it.name }
    }
}
