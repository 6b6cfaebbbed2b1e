/*
 * Looks up the floating action button by id in the fragment's activity, returning null when there
 * is no activity; the other two declarations expose the same lookup under Java-friendly names.
 */
package app.fragment

import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import uk.co.valroro.lippert.R

fun Fragment.getFloatingButton(): FloatingActionButton? =
    activity?.findViewById(R.id.floating_button)

@JvmName("floatingButtonOf")
fun getFloatingButton(fragment: Fragment): FloatingActionButton? = fragment.getFloatingButton()

val Fragment.floatingButton: FloatingActionButton?
    @JvmName("floatingButtonView") get() = getFloatingButton()
