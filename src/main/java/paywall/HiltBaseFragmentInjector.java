/*
 * Hilt entry point for PurchaseProgressDialog.ActivityHost; HiltSupportFragmentBase casts its
 * generated component here to inject itself.
 */
package paywall;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;

@EntryPoint
@InstallIn(FragmentComponent.class)
public interface HiltBaseFragmentInjector {
  /**
   * Injects dependencies into the given instance.
   */
  void inject(PurchaseProgressDialog.ActivityHost hiltSupportFragment_baseBuilder);
}
