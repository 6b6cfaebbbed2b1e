package app.fragment

import androidx.fragment.app.Fragment
import errors.CommentErrorView

fun Fragment.dismissProgress() {
    createProgressHelper()?.dismiss()
}

/**
 * Each call makes a new CommentErrorView and returns null when the fragment has no view.
 */
fun Fragment.createProgressHelper(): CommentErrorView? {
    var helper: CommentErrorView? = null;
    if (view != null) {
        helper = CommentErrorView(activity)
    }
    return helper;
}
