package uk.co.valroro.activity

import android.os.Bundle
import app.injection.AppDataClearer
import javax.inject.Inject
import uk.co.valroro.lippert.R

/**
 * Activity that shows the splash layout and runs the logout as soon as it is created.
 */
class InvisibleLogoutActivityHelper : StartupActivity() {

  @Inject
  lateinit var clearAppDataAndLogout: AppDataClearer

  /**
   * The splash layout is set before the logout starts, so the screen is not blank while logout
   * runs.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_splash)

    logout()
  }

  private fun logout() {
    clearAppDataAndLogout.runLogout(this)
  }

}
