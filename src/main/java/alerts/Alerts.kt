package alerts

import androidx.fragment.app.Fragment
import common.resources.DialogBuilderScope
import common.resources.showDialogFragment

/** A themed dialog of the fragment, under [tag], as [builder] sets it up; shown by show(). */
fun alertDialog(fragment: Fragment, tag: String, builder: (DialogBuilderScope) -> Unit) = fragment.showDialogFragment(tag, builder)
