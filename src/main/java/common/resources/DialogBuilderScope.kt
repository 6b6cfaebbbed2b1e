/*
 * Wraps a ThemedDialog.Builder in a receiver-style API. Texts and click listeners pass straight
 * into the builder, while the title stays here until the dialog content is inflated. The listener
 * getters read the builder's current callbacks, so other code can wrap them before the dialog is
 * built.
 */
package common.resources

import android.app.Dialog
import android.content.DialogInterface
import uk.co.valroro.lib.dialog.ThemedDialog

class DialogBuilderScope(private val builder: ThemedDialog.Builder) {
  // Callers set the title both as a property and through setTitle; the property's setter takes
  // another JVM name so that the two can stand together.
  @set:JvmName("assignTitle")
  var title: CharSequence? = null

  // The receiver-style builders set these as properties too
  @set:JvmName("assignMessage")
  var message: CharSequence? = null
    set(value) { field = value; setMessage(value) }

  /**
   * Assigning the property both stores the text and pushes it to the builder's action text.
   */
  @set:JvmName("assignPositiveText")
  var positiveText: CharSequence? = null
    set(value) { field = value; setPositiveText(value) }

  @set:JvmName("assignNegativeText")
  var negativeText: CharSequence? = null
    set(value) { field = value; setNegativeText(value) }

  /**
   * Only stores the title, so nothing reaches the builder until content inflation reads it.
   */
  fun setTitle(title: CharSequence?) {
    this.title = title
  }

  /**
   * Reads the builder each time, so it returns the listener set last, or null.
   */
  val positiveClickListener: ((DialogInterface) -> Unit)?
    get() = builder.onAction

  val negativeClickListener: ((DialogInterface) -> Unit)?
    get() = builder.onCancel

  val showListener: ((Dialog) -> Unit)?
    get() = builder.onShow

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
    builder.onAction = function
  }

  fun setNegativeClickListener(function: ((DialogInterface) -> Unit)?) {
    builder.onCancel = function
  }

  fun setShowListener(function: ((Dialog) -> Unit)?) {
    builder.onShow = function
  }

  /**
   * Drops the DialogInterface argument and replaces any positive listener set earlier.
   */
  fun onPositive(block: () -> Unit) = setPositiveClickListener { block() }

  /** As [onPositive], with the dialog and the button ([DialogInterface.BUTTON_POSITIVE]). */
  fun onPositive(block: (DialogInterface, Int) -> Unit) = setPositiveClickListener { block(it, DialogInterface.BUTTON_POSITIVE) }

  fun title(text: CharSequence?) = setTitle(text)

  fun positive(text: CharSequence?) = setPositiveText(text)

  fun negative(text: CharSequence?) = setNegativeText(text)

  fun onNegative(block: () -> Unit) = setNegativeClickListener { block() }

  /**
   * Written straight to the builder, and bindBuilderListeners leaves it unwrapped.
   */
  fun onDismiss(block: () -> Unit) {
    builder.onDismiss = { block() }
  }
}
