/*
 * Walks the ContextWrapper chain through baseContext to find the hosting FragmentActivity, and
 * throws IllegalStateException when the chain ends without one.
 */
package common.resources

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity

fun Context.findFragmentActivity(): FragmentActivity {
  var current: Context = this
  while (current is ContextWrapper) {
    if (current is FragmentActivity) {
      return current
    }
    current = current.baseContext
  }

  throw IllegalStateException("The context should derive from View or Activity instances.")
}
