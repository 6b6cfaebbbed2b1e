package navigation

import androidx.navigation.NavController

object NavUtils {
    /** Back to the graph's first screen, leaving it open. */
    fun popToRoot(navController: NavController) {
        navController.popBackStack(navController.graph.startDestinationId, false)
    }
}
