package routes

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import uk.co.valroro.lippert.R

/** Closes a post's comments, where they are the screen shown above this one. */
fun Fragment.closeComments() {
    val navController = findNavController()
    if (navController.currentDestination?.id == R.id.commentsFragment) navController.popBackStack()
}
