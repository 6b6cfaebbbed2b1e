/*
 * Creates ThemedDialog instances whose block configures the ThemedDialog.Builder itself, scoped
 * either to the hosting activity or to a fragment. Neither function shows the dialog, so callers
 * must call show.
 */
package common.resources

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import uk.co.valroro.lib.dialog.ThemedDialog
import uk.co.valroro.lib.dialog.ThemedDialogFragment

fun Context.showDialogWithArgs(
    tag: String = randomId(),
    builder: ThemedDialog.Builder.() -> Unit
): ThemedDialog {
  val activity = findFragmentActivity()
  val args = ThemedDialogFragment.Args()
  // The ViewModel is keyed by tag, so reusing a tag returns the stored one and clearEvents drops
  // its earlier events first. The default random tag always gives a fresh one.
  val viewModel = ViewModelProvider(activity, DialogViewModel.Factory)[tag, DialogViewModel::class.java].also { it.clearEvents() }

  val manager = activity.supportFragmentManager
  val themedBuilder = ThemedDialog.Builder(args)
  builder.invoke(themedBuilder)

  return ThemedDialog(manager, viewModel, themedBuilder, tag).also {
    activity.lifecycle.addObserver(it)
  }
}

fun Fragment.showFragmentDialogWithArgs(
    tag: String,
    builder: ThemedDialog.Builder.() -> Unit
): ThemedDialog {
  val args = ThemedDialogFragment.Args()
  val viewModel = ViewModelProvider(viewModelStore, DialogViewModel.Factory)[tag, DialogViewModel::class.java].also { it.clearEvents() }

  val manager = childFragmentManager
  val themedBuilder = ThemedDialog.Builder(args)
  builder.invoke(themedBuilder)

  return ThemedDialog(manager, viewModel, themedBuilder, tag).also {
    lifecycle.addObserver(it)
  }
}
