package paywall;

/**
 * The generated component must implement this, because HiltSupportFragmentBase casts to it before
 * injecting.
 */
public interface HiltBaseFragmentInjector {
  /**
   * Injects dependencies into the given instance.
   */
  void inject(PurchaseProgressDialog.ActivityHost hiltSupportFragment_baseBuilder);
}
