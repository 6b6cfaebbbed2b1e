/*
 * A DialogFragment whose only content is an indeterminate ProgressBar. newInstance sets
 * isCancelable, so back or an outside tap dismisses it only when true.
 */
package app.fragment

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** A spinner over the screen while something loads. */
class ProgressDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setView(ProgressBar(requireContext()).apply { isIndeterminate = true }).create()

    companion object {
        fun newInstance(cancelable: Boolean) = ProgressDialogFragment().apply { isCancelable = cancelable }
    }
}
