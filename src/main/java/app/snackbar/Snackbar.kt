/*
 * Builds indefinite Snackbars with white text on a red background, from a view or from a
 * Fragment's view; callers still have to show and dismiss them.
 */
package app.snackbar

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar

fun makeRedSnackbar(view: View, text: CharSequence): Snackbar {
    return Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE).apply {
        val snackBarView = this.view
        snackBarView.setBackgroundColor(Color.RED)
        val textView = snackBarView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        textView.setBackgroundColor(Color.RED)
        textView.setTextColor(Color.WHITE)
    }
}

/**
 * requireView() throws IllegalStateException when the fragment has no view, before onCreateView or
 * after onDestroyView.
 */
fun Fragment.makeRedSnackbarForFragment(text: CharSequence): Snackbar {
    // The bar is anchored on the view returned by requireView().
    return makeRedSnackbar(requireView(), text)
}
