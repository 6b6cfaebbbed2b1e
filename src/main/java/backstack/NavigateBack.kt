package backstack

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

/** Back to the screen before [fragment]'s, or out of the activity when there is none. */
fun navigateBack(fragment: Fragment) {
    if (!fragment.findNavController().navigateUp()) fragment.requireActivity().finish()
}
