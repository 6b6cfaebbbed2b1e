/*
 * Checks the welcome video screen: tapping continue after toggling mute finishes it with a result
 * that its Contract parses to true. A second instance, built after the first has been destroyed,
 * still shows mute checked and has set no result yet.
 */
package uk.co.valroro.feature.onboarding.ui

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.R

@RunWith(RobolectricTestRunner::class)
class WelcomeVideoTest {

    @Test
    fun continueReportsTheVideoWatchedAndTheMuteChoiceIsKept() {
        val app = RuntimeEnvironment.getApplication()
        val intent = WelcomeVideoActivity.Contract().createIntent(app, "https://example.org/welcome.mp4")
        val controller = Robolectric.buildActivity(WelcomeVideoActivity.EntryPoint::class.java, intent).setup()
        val activity = controller.get()
        activity.findViewById<CheckBox>(R.id.mute_switch).performClick()
        activity.findViewById<View>(R.id.btn_continue).performClick()

        assertTrue(activity.isFinishing)
        // The result intent is passed as null, so only the result code decides the parsed value.
        assertEquals(true, WelcomeVideoActivity.Contract().parseResult(shadowOf(activity).resultCode, null))
        // The first activity is torn down completely, so the mute choice has to outlive that
        // instance.
        controller.pause().stop().destroy()
        val again = Robolectric.buildActivity(WelcomeVideoActivity.EntryPoint::class.java, intent).setup().get()
        assertTrue(again.findViewById<CheckBox>(R.id.mute_switch).isChecked)
        // An instance that has not yet continued still carries the default result code.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).resultCode)
    }
}
