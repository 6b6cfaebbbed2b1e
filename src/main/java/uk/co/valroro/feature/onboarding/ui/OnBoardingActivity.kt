/*
 * Hosts one onboarding screen in a single fragment container. Contract launches the Hilt
 * EntryPoint subclass with the chosen Mode's ordinal as the "MODE" extra. onCreate reads that
 * ordinal back to pick the fragment. parseResult turns the finished activity's result code into a
 * Result. attachBaseContext wraps the base context with ViewPump first and then with wrapContext.
 */
package uk.co.valroro.feature.onboarding.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import dagger.hilt.android.AndroidEntryPoint
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import onboarding.EditAccountFragment
import onboarding.FinishButtonDeeplink
import onboarding.WebViewFragment2
import ui.wrapContext
import java.util.concurrent.CancellationException

abstract class OnBoardingActivity : AppCompatActivity() {

    companion object

    /**
     * This concrete subclass is the one Contract starts, since the abstract parent cannot be
     * instantiated.
     */
    @AndroidEntryPoint(OnBoardingActivity::class)
    class EntryPoint : Hilt_OnBoardingActivity_EntryPoint()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val content = FragmentContainerView(this).apply {
            id = android.R.id.content
        }

        setContentView(content)

        /**
         * After recreation the fragment manager restores the earlier fragment, so adding one here
         * would duplicate it.
         */
        if (savedInstanceState != null) {
            return
        }

        val fragment: Fragment = when (mode) {
            Mode.ACCOUNT -> EditAccountFragment.Impl()
            Mode.WALKTHROUGH -> WebViewFragment2.Impl()
        }
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment)
            .commit()
    }

    /**
     * The value is recomputed on each access. A missing extra fails the check, and an out-of-range
     * ordinal such as 2 throws ArrayIndexOutOfBoundsException.
     */
    private val mode: Mode
        get() {
            // With no extras at all, Bundle.EMPTY yields the -1 default.
            val mode = (intent.extras ?: Bundle.EMPTY).getInt("MODE", -1)
            check(mode != -1) { "The on boarding can only be be started with MODE extra" }

            return Mode.values()[mode]
        }

    override fun attachBaseContext(newBase: Context) {
        val wrapped = ViewPumpContextWrapper.wrap(newBase)
        super.attachBaseContext(wrapContext(wrapped))
    }

    /**
     * Ordinals travel in the intent, so ACCOUNT is 0 and WALKTHROUGH is 1, and reordering the
     * constants changes which screen opens.
     */
    enum class Mode {

        ACCOUNT,
        WALKTHROUGH
    }

    class Contract : ActivityResultContract<Mode, Result<String?>>() {

        override fun createIntent(context: Context, input: Mode): Intent =
            Intent(context, EntryPoint::class.java).putExtra("MODE", input.ordinal)

        override fun parseResult(resultCode: Int, intent: Intent?): Result<String?> =
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK with a null intent still succeeds, with a null deep link.
                Result.success(intent?.let { FinishButtonDeeplink.fromIntent(it).value })
            } else {
                // Any other code, including RESULT_CANCELED from the skip path, becomes a failure
                // holding CancellationException.
                Result.failure(CancellationException())
            }
    }
}
