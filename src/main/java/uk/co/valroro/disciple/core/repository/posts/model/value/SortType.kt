package uk.co.valroro.disciple.core.repository.posts.model.value

/** The order of a wall's posts: the most liked first, or the newest first. */
enum class SortType(val value: String) {
    HOTTEST("hottest"),
    RECENT("recent")
}
