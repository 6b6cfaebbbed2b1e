package actionbar

import uk.co.valroro.actionbar.LeftIconMode

/** What a screen shows in the top bar: its title and the icon at its left. */
class ActionBarConfig(
    var title: CharSequence? = null,
    var leftIconMode: LeftIconMode = LeftIconMode.NONE
) {
    companion object {
        /** The bar as it stands, with a back icon or none. */
        fun create(back: Boolean) = ActionBarConfig(leftIconMode = if (back) LeftIconMode.BACK else LeftIconMode.NONE)
    }
}
