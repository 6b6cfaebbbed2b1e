package dotmenu

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.popup.ListPopup
import android.view.View

/** What a post's or comment's menu can do. */
enum class CommentMenuAction {
    BLOCK_POST_NOTIFICATIONS, EDIT_POST, DELETE_POST, REPORT_POST, REPORT_COMMENT, EDIT_COMMENT, DELETE_COMMENT
}

/** One entry of a menu: its action, whether it can be chosen and shows as chosen, and its title. */
data class MenuItem2(val action: CommentMenuAction, val isEnabled: Boolean, val isSelectable: Boolean, val title: String)

typealias MenuItem = MenuItem2

/** The three-dots menu's state: its entries once they are known; a spinner while they load. */
data class DotMenuState(
    val isEnabled: Boolean = true,
    val isLoading: Boolean = false,
    val isSelected: Boolean? = null,
    val items: MutableList<MenuItem2> = mutableListOf()
)

/** What a menu's owner does when the dots are tapped and an entry is chosen. */
interface ContextMenuListener {
    /** The dots were tapped: the owner works out the entries and shows them. */
    fun onMenuClicked(menu: DotMenuViewModel): Unit = onPrepareMenu(menu)

    fun showMenu(activity: FragmentActivity, menu: DotMenuViewModel, item: MenuItem2, isSelectable: Boolean?, anchor: IntArray): Unit =
        onItemLongPress(activity, menu, item, isSelectable, anchor)

    /** The comment rows' names for the two: each owner overrides one name of each. */
    fun onPrepareMenu(menu: DotMenuViewModel): Unit = onMenuClicked(menu)
    fun onItemLongPress(activity: FragmentActivity, menu: DotMenuViewModel, item: MenuItem2, isSelectable: Boolean?, anchor: IntArray): Unit =
        showMenu(activity, menu, item, isSelectable, anchor)
}

/** A three-dots menu. The owner fills it in once the dots are tapped. */
class DotMenuViewModel(private val listener: ContextMenuListener) {
    private val state = MutableLiveData(DotMenuState())

    fun state(): LiveData<DotMenuState> = state

    fun onDotsClick() = listener.onMenuClicked(this)

    fun showLoading() {
        state.value = state.value!!.copy(isLoading = true, items = mutableListOf())
    }

    /** The entries, with whether the owner's setting that they toggle is on. */
    fun showItems(isSelected: Boolean?, items: List<MenuItem2>) {
        state.value = state.value!!.copy(isLoading = false, isSelected = isSelected, items = items.toMutableList())
    }

    fun showMenu(isSelected: Boolean?, items: List<MenuItem2>) = showItems(isSelected, items)

    /** An entry was chosen in the activity's window, under the dots at [anchor]. */
    fun showMenu(activity: FragmentActivity, isSelected: Boolean?, item: MenuItem2, anchor: IntArray) =
        listener.showMenu(activity, this, item, isSelected, anchor)

    /** The entries go; the dots come back. */
    fun dismiss() {
        state.value = state.value!!.copy(isLoading = false, items = mutableListOf())
    }
}

/** The menu's entries as a popup list under [anchor]; the chosen entry goes to [onSelected]. */
class MenuPopup {
    fun show(anchor: View, items: List<MenuItem2>, onSelected: (MenuItem2) -> Unit) {
        val entries = items.filter { it.isEnabled }.mapIndexed { index, item -> ListPopup.PopupItem(index.toString(), item.title) to item }
        ListPopup(anchor, entries.map { it.first }).apply {
            setOnSelectListener { chosen -> entries.firstOrNull { it.first == chosen }?.let { onSelected(it.second) } }
        }.show()
    }
}
