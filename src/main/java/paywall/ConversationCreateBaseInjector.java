package paywall;

/**
 * The fragment's generated component must implement this, because HiltFragmentBase casts to it
 * before injecting.
 */
public interface ConversationCreateBaseInjector {
  /**
   * Injects dependencies into the given instance.
   */
  void inject(PaywallFragment.Builder hiltFragment_paywallBuilder);
}
