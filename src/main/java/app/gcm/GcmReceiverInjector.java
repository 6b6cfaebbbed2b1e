/*
 * Hilt entry point on the singleton component, used by BaseGcmReceiver to inject a GcmReceiver.
 */
package app.gcm;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;

import uk.co.valroro.gcm.GcmReceiver;

@EntryPoint
@InstallIn(SingletonComponent.class)
public interface GcmReceiverInjector {
  void inject(GcmReceiver gcmReceiver);
}
