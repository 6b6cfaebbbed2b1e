/*
 * Static provider that returns the HapticFeedback built by ServiceModule.provideDiscoverRepository
 * from a HapticInput, passed through ld.b_2.c.
 */
package app.injection;

import haptics.HapticFeedback;
import haptics.HapticInput;

import qe.a_2;

public final class HapticFeedbackProviderModule implements a_2 {
    public static HapticFeedback provideRepository(ServiceModule serviceModule, HapticInput hapticInput) {
        return ld.b_2.c(serviceModule.provideDiscoverRepository(hapticInput));
    }
}
