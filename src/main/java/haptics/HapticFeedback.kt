/*
 * Buzzes the device once with the platform's predefined tick effect, and does nothing when there
 * is no vibrator service or no vibrator.
 */
package haptics

import android.app.Application
import android.os.VibrationEffect
import android.os.Vibrator
import javax.inject.Inject

/** A short buzz of the device, as the member likes something. */
interface HapticFeedback {
    fun perform()

    /**
     * Same as perform, so either name can be called.
     */
    fun performHaptic() = perform()
}

class HapticFeedbackImpl @Inject constructor(private val application: Application) : HapticFeedback {
    override fun perform() {
        val vibrator = application.getSystemService(Vibrator::class.java) ?: return
        if (vibrator.hasVibrator()) vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
    }
}
