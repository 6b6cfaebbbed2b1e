package actionbar

/** How a screen's top bar looks: the archive's own bar, or none (the downloads' folder). */
enum class ActionBarStyle { NONE, ARCHIVE }
