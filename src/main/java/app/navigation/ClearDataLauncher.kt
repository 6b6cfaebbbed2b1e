/*
 * Contract for objects that start the clear-data flow from an activity.
 */
package app.navigation

import androidx.fragment.app.FragmentActivity

interface ClearDataLauncher {
    fun attach(activity: FragmentActivity)
}
