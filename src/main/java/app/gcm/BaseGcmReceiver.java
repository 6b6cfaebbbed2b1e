/*
 * Broadcast receiver base that, on every broadcast, makes sure its fields have been injected once
 * through the Hilt GcmReceiverInjector entry point, casting itself to GcmReceiver.
 */
package app.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;

import dagger.hilt.internal.UnsafeCasts;

import uk.co.valroro.gcm.GcmReceiver;

public abstract class BaseGcmReceiver extends BroadcastReceiver {

    public final Object lock = new Object();
    public volatile boolean injected = false;
    public final boolean enabled = false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        inject(context);
    }

    public void inject(final Context context) {
        // Double-checked locking: the volatile flag skips the lock once injection is done, and the
        // second check inside the lock keeps two threads from both injecting.
        if (!injected) {
            synchronized (lock) {
                if (!injected) {

                    ((GcmReceiverInjector) BroadcastReceiverComponentManager.generatedComponent(context))
                            .inject((GcmReceiver) UnsafeCasts.unsafeCast(this));

                    injected = true;
                }
            }
        }
    }
}
