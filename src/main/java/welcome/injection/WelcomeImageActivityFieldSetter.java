/*
 * Static setters that each assign one injected dependency to a WelcomeImageActivity field: the app
 * repository, the navigation handler, and the DeviceHelper under network. Nothing is checked, and
 * each call touches a different field, so their order does not matter.
 */
package welcome.injection;

import app.network.DeviceHelper;

import app.platform.NavigationHandler;

import uk.co.valroro.disciple.core.repository.app.AppRepository;
import uk.co.valroro.domain.welcome.WelcomeImageActivity;

/**
 * Sets injected fields on {@link WelcomeImageActivity}.
 */
public final class WelcomeImageActivityFieldSetter {
  public static void setAppRepository(WelcomeImageActivity activity, AppRepository appRepository) {
    activity.appRepository = appRepository;
  }

  public static void setViewModelFactory(WelcomeImageActivity activity,
      NavigationHandler navigationHandler) {
    activity.navigationHandler = navigationHandler;
  }

  public static void setDispatchingAndroidInjector(WelcomeImageActivity activity,
      DeviceHelper network) {
    activity.network = network;
  }
}
