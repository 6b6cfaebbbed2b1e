/*
 * Routes broadcast handling to the subclass's handleReceive, printing and swallowing any
 * IllegalArgumentException or IllegalStateException it throws. Any other exception still
 * propagates out of onReceive.
 */
package app.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A {@link BroadcastReceiver} that catches rare broadcast exceptions
 */
public abstract class SafeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            handleReceive(context, intent);
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public abstract void handleReceive(Context context, Intent intent);
}
