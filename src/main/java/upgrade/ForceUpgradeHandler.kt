/*
 * Shows an upgrade prompt when the injected checker reports that one is needed, then opens the
 * matching download place. buildUpgradeDialog sets up the dialog from the check result. Its
 * positive button calls openUpgrade, which uses the enterprise URL or the Play Store.
 * openPlayStore falls back from the store app to the web page.
 */
package upgrade

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import app.upgrade.ForceUpgradeType as ForceUpgradeState
import common.resources.showDialog
import javax.inject.Inject
import url.UrlNavAction
import url.showOpenResult
import uk.co.valroro.lib.dialog.ThemedDialog
import uk.co.valroro.lippert.R

class ForceUpgradeHandler @Inject constructor(
    private val activity: FragmentActivity,
    private val urlNavAction: UrlNavAction,
    private val forceUpgradeFactory: ForceUpgradeState.ForceUpgradeChecker
) {

    fun buildUpgradeDialog(onSkip: () -> Unit): ThemedDialog? {
        // A null check result means no upgrade is due, so no dialog is built.
        val forceUpgradeState = forceUpgradeFactory.check() ?: return null
        // Declared before assignment so the button listeners can dismiss the dialog; they only run
        // after showDialog has returned and set it.
        lateinit var themedDialog: ThemedDialog
        val upgradeTitle = if (forceUpgradeState.isEnterprise) {
            R.string.download
        } else {
            R.string.google_play
        }
        themedDialog = activity.showDialog { builder ->
            builder.title = activity.getString(R.string.upgrade_title)
            builder.setMessage(activity.getString(R.string.upgrade_message, activity.getString(R.string.app_name)))
            builder.setPositiveText(activity.getString(upgradeTitle))
            builder.setPositiveClickListener { openUpgrade(forceUpgradeState) }
            // A soft upgrade can be skipped and hands control to onSkip. Otherwise, closing
            // finishes every activity in the task via finishAffinity, and the show listener blocks
            // cancelling by back press or outside touch.
            if (forceUpgradeState.soft) {
                builder.setNegativeText(activity.getString(R.string.skip))
                builder.setNegativeClickListener {
                    themedDialog.dismissCurrent()
                    onSkip()
                }
            } else {
                builder.setNegativeText(activity.getString(R.string.close_button))
                builder.setNegativeClickListener {
                    themedDialog.dismissCurrent()
                    activity.finishAffinity()
                }
                builder.setShowListener { dialog ->
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                }
            }
        }

        return themedDialog
    }

    private fun openUpgrade(forceUpgradeState: ForceUpgradeState) {
        val enterpriseUrl = forceUpgradeState.enterpriseUrl
        // An enterprise build with no URL still goes to the Play Store.
        if (forceUpgradeState.isEnterprise && !enterpriseUrl.isNullOrEmpty()) {
            val navigateTo = urlNavAction.navigate(enterpriseUrl)
            navigateTo.showOpenResult(activity)
        } else {
            openPlayStore()
        }
    }

    private fun openPlayStore() {
        val appPackageName = activity.packageName

        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
            )
        } catch (anfe: ActivityNotFoundException) {
            // Reached when no app handles the market scheme, so the same listing is opened as a
            // web URL instead.
            val playStoreUrl = "https://play.google.com/store/apps/details?id=$appPackageName"
            val navigateTo = urlNavAction.navigate(playStoreUrl)
            navigateTo.showOpenResult(activity)
        }
    }
}
