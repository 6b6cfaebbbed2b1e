package app.fragment

import androidx.fragment.app.Fragment
import app.view.CommentErrorView

fun Fragment.dismissProgress() {
    createProgressHelper()?.dismiss()
}

/**
 * Each call makes a new CommentErrorView and returns null when T0() is null.
 */
fun Fragment.createProgressHelper(): CommentErrorView? {
    var helper: CommentErrorView? = null;
    if (T0() != null) {
        helper = CommentErrorView(f0())
    }
    return helper;
}
