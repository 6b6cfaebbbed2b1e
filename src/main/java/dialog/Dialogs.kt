package dialog

import androidx.fragment.app.FragmentActivity
import common.resources.DialogBuilderScope
import common.resources.bindBuilderListeners
import uk.co.valroro.lib.dialog.ThemedDialog
import common.resources.showDialog as showThemedDialog

/** A themed dialog of the activity, under [tag], that [builder] sets up as its receiver; shown by show(). */
fun FragmentActivity.showDialog(tag: String, builder: DialogBuilderScope.() -> Unit): ThemedDialog =
    showThemedDialog(tag) { it.builder() }

/** Restores the activity's light system bars when the dialog is shown, confirmed or cancelled. */
fun DialogBuilderScope.setListeners(_instance: FragmentActivity) = bindBuilderListeners(this, _instance)
