package billing

import androidx.fragment.app.FragmentActivity

/** Logs the member out and clears the app's data, then calls back on the activity. */
interface LogOutAction {
    fun logOut(activity: FragmentActivity, onLogOut: () -> Unit)
}
