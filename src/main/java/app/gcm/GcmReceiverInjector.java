package app.gcm;

import uk.co.valroro.gcm.GcmReceiver;

/**
 * The receiver's Hilt component is cast to this type to fill a GcmReceiver's fields.
 */
public interface GcmReceiverInjector {
  void inject(GcmReceiver gcmReceiver);
}
