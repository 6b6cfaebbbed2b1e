/*
 * Static setters that place each injected dependency in its own field of a PaywallFragment. None
 * checks its argument, so null is stored as given, and since every method writes a different
 * field, call order does not matter.
 */
package paywall;

import billing.LogOutAction;

import javax.inject.Provider;

/**
 * Sets injected fields on {@link PaywallFragment}.
 */
public final class ConversationCreateBaseFieldSetter {
  public static void setWallPagerImmersiveInjector(PaywallFragment view,
      DeleteAccountFragmentProvider deleteAccountFragmentProvider) {
    view.deleteAccountFragmentProvider = deleteAccountFragmentProvider;
  }

  public static void setFactory(PaywallFragment view, LogOutAction getLogOutAction) {
    view.logOutAction = getLogOutAction;
  }

  public static void setNavigator(PaywallFragment view, PurchaseErrorMapper paywallErrorMapper) {
    view.paywallErrorMapper = paywallErrorMapper;
  }

  /**
   * This stores the PaywallViewModel provider itself, not a view model instance.
   */
  public static void setDispatchingAndroidInjector(PaywallFragment view,
      Provider<PaywallViewModel> paywallViewModelProvider) {
    view.paywallViewModelProvider = paywallViewModelProvider;
  }
}
