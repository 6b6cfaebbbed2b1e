package paywall;

import javax.inject.Provider;

/**
 * Sets injected fields on {@link PurchaseProgressDialog}.
 */
public final class HiltBaseFragmentFieldSetter {
  /**
   * This stores the PaywallViewModel provider on the dialog as given.
   */
  public static void setDispatchingAndroidInjector(PurchaseProgressDialog view,
      Provider<PaywallViewModel> viewModelProvider) {
    view.paywallViewModelProvider = viewModelProvider;
  }
}
