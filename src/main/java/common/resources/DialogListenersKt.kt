/*
 * Wraps a dialog's show, positive and negative callbacks so that each also restores light system
 * bars on the FragmentActivity, then runs the callback it replaced. The current callbacks are
 * captured, so these functions must run after those callbacks are set.
 */
package common.resources

import androidx.fragment.app.FragmentActivity
import app.ext.setLightSystemBars
import uk.co.valroro.lib.dialog.ThemedDialog

fun bindDialogListeners(builder: ThemedDialog.Builder, fragmentActivity: FragmentActivity) {
  val showListener = builder.onShow
  // Replaces any dismiss or cancel listener already on the shown Dialog, since a Dialog holds one
  // of each.
  builder.onShow = { dialog ->
    dialog.setOnDismissListener { fragmentActivity.setLightSystemBars(true) }
    dialog.setOnCancelListener { fragmentActivity.setLightSystemBars(true) }

    showListener?.invoke(dialog)
  }

  val positiveClickListener = builder.onAction
  builder.onAction = {
    fragmentActivity.setLightSystemBars(true)
    positiveClickListener?.invoke(it)
  }

  val negativeClickListener = builder.onCancel
  builder.onCancel = {
    fragmentActivity.setLightSystemBars(true)
    negativeClickListener?.invoke(it)
  }
}

/**
 * Does the same wrapping as bindDialogListeners through the scope's getters and setters, which act
 * on the same builder fields.
 */
fun bindBuilderListeners(builder: DialogBuilderScope, fragmentActivity: FragmentActivity) {
  val showListener = builder.showListener
  builder.setShowListener { dialog ->
    dialog.setOnDismissListener { fragmentActivity.setLightSystemBars(true) }
    dialog.setOnCancelListener { fragmentActivity.setLightSystemBars(true) }

    showListener?.invoke(dialog)
  }

  val positiveClickListener = builder.positiveClickListener
  builder.setPositiveClickListener {
    fragmentActivity.setLightSystemBars(true)
    positiveClickListener?.invoke(it)
  }

  val negativeClickListener = builder.negativeClickListener
  builder.setNegativeClickListener {
    fragmentActivity.setLightSystemBars(true)
    negativeClickListener?.invoke(it)
  }
}
