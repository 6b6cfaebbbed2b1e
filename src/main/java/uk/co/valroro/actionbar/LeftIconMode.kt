package uk.co.valroro.actionbar

/** The icon at the left of the top bar: none, or back. Screens pass it on in their arguments. */
enum class LeftIconMode {
    NONE, BACK
}
