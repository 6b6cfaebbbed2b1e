package paywall;

import providers.Provider;

/**
 * Sets injected fields on {@link PurchaseProgressDialog}.
 */
public final class HiltBaseFragmentFieldSetter {
  /**
   * This stores the PaywallViewModel2 provider on the dialog as given.
   */
  public static void setDispatchingAndroidInjector(PurchaseProgressDialog view,
      Provider<PaywallViewModel2> viewModelProvider) {
    view.viewModelProvider = viewModelProvider;
  }
}
