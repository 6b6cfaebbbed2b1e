/*
 * Bundles a deep-link handler and a navigation handler into one DeepLinkNavigation object,
 * returning each unchanged from its accessor. The companion's create builds the deep-link handler
 * from an activity and its navigation controller.
 */
package deeplink

import androidx.fragment.app.FragmentActivity
import app.ext.findNavController2
import app.platform.DeepLinkHandler
import app.platform.NavigationHandler
import uk.co.valroro.disciple.core.deeplink.DeepLinkNavigation
import uk.co.valroro.disciple.core.deeplink.IDeepLinkHandler
import uk.co.valroro.disciple.core.deeplink.INavigationHandler

class DeepLinkNavigationImpl constructor(
  private val deepLinkHandler: DeepLinkHandler,
  private val navigationHandler: NavigationHandler
) : DeepLinkNavigation {

  override fun deepLinkHandler(): IDeepLinkHandler = deepLinkHandler

  override fun navigationHandler(): INavigationHandler = navigationHandler

  companion object {
    /**
     * The navigation controller is looked up from the activity when create runs, not later. So the
     * activity must already be able to provide it at that point.
     */
    fun create(activity: FragmentActivity, navigationHandler: NavigationHandler): DeepLinkNavigation =
        DeepLinkNavigationImpl(
            DeepLinkHandler.create(activity, activity.findNavController2()),
            navigationHandler
        )
  }
}
