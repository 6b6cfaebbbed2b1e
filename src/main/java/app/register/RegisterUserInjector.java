/*
 * Static setters that assign dependencies directly into a RegisterUserActivity's fields, one field
 * per method. The AppService goes into facebookLogger, the ToastFactory into mToastHelper, and the
 * RegisterViewModel provider into viewModelProvider.
 */
package app.register;

import app.platform.ToastFactory;
import app.provider.AppService;

import javax.inject.Provider;

import uk.co.valroro.domain.register.RegisterUserActivity;

public final class RegisterUserInjector {
  public static void injectUserRepository(RegisterUserActivity instance, AppService appService) {
    instance.facebookLogger = appService;
  }

  public static void injectToastFactory(RegisterUserActivity instance,
      ToastFactory toastFactory) {
    instance.mToastHelper = toastFactory;
  }

  public static void injectToastFactoryProvider(RegisterUserActivity instance,
      Provider<RegisterViewModel> viewModelProvider) {
    instance.viewModelProvider = viewModelProvider;
  }
}
