/*
 * Builds a Toast that is long when size is true and short otherwise. When centered is set, it is
 * repositioned with gravity 49 and a vertical offset of 20.
 */
package app.platform;

import android.content.Context;
import android.widget.Toast;

public class ToastFactory {
    public Toast makeToast(Context context, String message, boolean size, boolean centered) {
        Toast toast = Toast.makeText(context, message, size ? 1 : 0);
        if (centered) {
            toast.setGravity(49, 0, 20);
        }
        return toast;
    }
}
