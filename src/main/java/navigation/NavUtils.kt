package navigation

import androidx.navigation.NavController

object NavUtils {
    /** Back to the graph's first screen, leaving it open. */
    fun popToRoot(navController: NavController) {
        navController.popBackStack(navController.graph.startDestinationId, false)
    }
}

/** Navigates by [resId] where the current screen has that action; elsewhere (a second tap while leaving) nothing happens. */
fun androidx.navigation.NavController.navigateSafely(resId: Int, args: android.os.Bundle?) {
    if (currentDestination?.getAction(resId) != null || graph.getAction(resId) != null) navigate(resId, args)
}
