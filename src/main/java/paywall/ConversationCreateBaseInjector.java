/*
 * Hilt entry point whose inject fills a HiltPaywallFragment; HiltFragmentBase casts its generated
 * component to this interface.
 */
package paywall;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;

@EntryPoint
@InstallIn(FragmentComponent.class)
public interface ConversationCreateBaseInjector {
  /**
   * Injects dependencies into the given instance.
   */
  void inject(PaywallFragment.HiltPaywallFragment hiltFragment_paywallBuilder);
}
