/*
 * Fulfils the billing LogOutAction by passing the activity and callback straight to the
 * AppDataClearer's logOut.
 */
package app.paywall

import androidx.fragment.app.FragmentActivity
import app.injection.AppDataClearer
import billing.LogOutAction

class LogoutHandler(
  private val clearAppDataAndLogout: AppDataClearer
) : LogOutAction {

  override fun logOut(activity: FragmentActivity, onLogOut: () -> Unit) {
    clearAppDataAndLogout.logOut(activity, onLogOut)
  }
}
