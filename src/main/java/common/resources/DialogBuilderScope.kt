package common.resources

import android.app.Dialog
import android.content.DialogInterface
import uk.co.valroro.lib.dialog.ThemedDialog

/**
 * Maps dialog settings onto ThemedDialog.Builder. title is held here, not in the builder.
 */
class DialogBuilderScope(private val builder: ThemedDialog.Builder) {
  var title: CharSequence? = null

  val positiveClickListener: ((DialogInterface) -> Unit)?
    get() = builder.getOnAction()

  val negativeClickListener: ((DialogInterface) -> Unit)?
    get() = builder.getOnCancel()

  val showListener: ((Dialog) -> Unit)?
    get() = builder.getOnShow()

  /**
   * The message goes into the builder's title slot. The scope's title is what createBuilder shows
   * in the content view.
   */
  fun setMessage(message: CharSequence?) {
    builder.setTitle(message)
  }

  fun setPositiveText(text: CharSequence?) {
    builder.setActionText(text)
  }

  fun setNegativeText(text: CharSequence?) {
    builder.setCancelText(text)
  }

  fun setPositiveClickListener(function: ((DialogInterface) -> Unit)?) {
    builder.setOnAction(function)
  }

  fun setNegativeClickListener(function: ((DialogInterface) -> Unit)?) {
    builder.setOnCancel(function)
  }

  fun setShowListener(function: ((Dialog) -> Unit)?) {
    builder.setOnShow(function)
  }
}
