/*
 * Offers the DialogBuilderScope style of dialog creation. createBuilder runs the caller's block
 * against a scope and attaches content that shows the scope's title. The launchers then pair that
 * builder with a tag-keyed DialogViewModel and the host's fragment manager and lifecycle. The
 * overloads with fixed texts also show the dialog at once.
 */
package common.resources

import android.content.DialogInterface
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import uk.co.valroro.lib.dialog.ThemedDialog
import uk.co.valroro.lib.dialog.ThemedDialogFragment

fun Context.showDialog(
    tag: String = randomId(),
    builder: (DialogBuilderScope) -> Unit
): ThemedDialog {
  val activity = findFragmentActivity()
  // Runs the caller's block immediately, before the ViewModel lookup below.
  val themedBuilder = createBuilder(builder)
  // A repeated tag reuses the activity-scoped ViewModel, with its old events cleared.
  val viewModel = ViewModelProvider(activity, DialogViewModel.Factory)[tag, DialogViewModel::class.java].also { it.clearEvents() }

  val manager = activity.supportFragmentManager
  return ThemedDialog(manager, viewModel, themedBuilder, tag).also {
    activity.lifecycle.addObserver(it)
  }
}

/** A question with one answer that [positiveListener] hears, shown at once. */
fun Context.showDialog(
    message: CharSequence,
    positiveText: CharSequence,
    positiveListener: DialogInterface.OnClickListener
): ThemedDialog = showDialog { scope ->
  scope.setMessage(message)
  scope.setPositiveText(positiveText)
  // Adapts the OnClickListener by supplying BUTTON_POSITIVE as the button argument.
  scope.setPositiveClickListener { positiveListener.onClick(it, DialogInterface.BUTTON_POSITIVE) }
}.also { it.show() }

fun Fragment.showDialogFragment(
    tag: String = randomId(),
    builder: (DialogBuilderScope) -> Unit
): ThemedDialog {
  val themedBuilder = createBuilder(builder)
  // Scoped to this fragment's viewModelStore and child fragment manager, unlike showDialog, so the
  // dialog goes with the fragment.
  val viewModel = ViewModelProvider(viewModelStore, DialogViewModel.Factory)[tag, DialogViewModel::class.java].also { it.clearEvents() }

  val manager = childFragmentManager
  return ThemedDialog(manager, viewModel, themedBuilder, tag).also {
    lifecycle.addObserver(it)
  }
}

private fun createBuilder(builder: (DialogBuilderScope) -> Unit): ThemedDialog.Builder {
  val args = ThemedDialogFragment.Args()
  val themedBuilder = ThemedDialog.Builder(args)
  val dialogBuilderScope = DialogBuilderScope(themedBuilder)

  builder.invoke(dialogBuilderScope)

  // Set after the block runs, and title is read only when the content is inflated, so a title
  // assigned at any point before then is shown.
  themedBuilder.onContent = { parentView: ViewGroup ->
    val text = LayoutInflater.from(parentView.context)
        .inflate(ExtraResourceIds.firstResourceId, parentView, false) as TextView
    text.text = dialogBuilderScope.title

    parentView.addView(text)
  }

  return themedBuilder
}

/** A dialog that asks to confirm: [positiveButtonClickListener] runs on its positive button; a negative one, when named, only closes it. */
fun Context.showDialog(
    title: String,
    message: String,
    positiveButtonText: String,
    negativeButtonText: String? = null,
    positiveButtonClickListener: (DialogInterface, Int) -> Unit
): ThemedDialog = showDialog { dialog ->
  dialog.setTitle(title)
  dialog.setMessage(message)
  dialog.setPositiveText(positiveButtonText)
  dialog.setNegativeText(negativeButtonText)
  // The click's own button argument is dropped, and BUTTON_POSITIVE is always passed.
  dialog.setPositiveClickListener { positiveButtonClickListener(it, DialogInterface.BUTTON_POSITIVE) }
}.also { it.show() }
