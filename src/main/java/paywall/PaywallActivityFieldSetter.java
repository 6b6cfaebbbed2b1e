package paywall;

import javax.inject.Provider;

import uk.co.valroro.feature.paywall.ui.PaywallActivity;

/**
 * Sets injected fields on {@link PaywallActivity}.
 */
public final class PaywallActivityFieldSetter {
  /**
   * This assigns the activity's PaywallViewModel provider as given. Nothing is checked, so null
   * is stored too.
   */
  public static void setDispatchingAndroidInjector(PaywallActivity activity,
      Provider<PaywallViewModel> paywallViewModelProvider) {
    activity.paywallViewModelProvider = paywallViewModelProvider;
  }
}
