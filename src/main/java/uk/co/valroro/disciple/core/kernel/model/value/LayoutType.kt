package uk.co.valroro.disciple.core.kernel.model.value

/** How a group's wall shows its posts: as a list, or full screen one by one (immersive). */
enum class LayoutType { DEFAULT, IMMERSIVE }
