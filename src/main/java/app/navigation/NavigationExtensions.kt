package app.navigation

import android.os.Bundle
import androidx.navigation.NavController

/** Goes to [resId] (an action or a screen of the graph), with [args]. */
fun NavController.navigateTo(resId: Int, args: Bundle? = null) = navigate(resId, args)
