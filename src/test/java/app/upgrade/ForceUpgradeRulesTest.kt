/*
 * Checks ForceUpgradeChecker and SemanticVersion parsing without any server. check builds a
 * ConfigurationServiceImpl whose local configuration sets only enterpriseDistribution, pushes the
 * given ConfigurationDto into its configuration subject when there is one, and runs the checker
 * for the given app version. Store builds get a hard upgrade only below minSupportedVersion;
 * enterprise builds get a soft one below enterpriseVersion and a hard one below the minimum.
 */
package app.upgrade

import android.app.Application
import app.configuration.ConfigurationServiceImpl
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import uk.co.valroro.disciple.backend.service.config.ConfigurationServiceRetrofit
import uk.co.valroro.disciple.core.service.config.dto.ConfigurationDto

@RunWith(RobolectricTestRunner::class)
class ForceUpgradeRulesTest {

    private fun check(appVersion: String, enterprise: Boolean, config: ConfigurationDto?): ForceUpgradeType? {
        val local = """{"settings":{"enterpriseDistribution":$enterprise}}"""
        val service = ConfigurationServiceImpl(
            RuntimeEnvironment.getApplication() as Application, Gson(), { local.byteInputStream() },
            ConfigurationServiceRetrofit.create(Retrofit.Builder().baseUrl("http://localhost/").build())
        )
        // With null nothing is pushed, and the checker then answers null, as the first store case
        // shows.
        config?.let { service.configuration().onNext(it) }
        return ForceUpgradeType.ForceUpgradeChecker(SemanticVersion.VersionFactory(appVersion), service).check()
    }

    @Test
    fun versionsCompareByNumericParts() {
        val factory = SemanticVersion.VersionFactory("3.67")
        // Parts compare as numbers: 10 > 9, although the string "1.10" sorts before "1.9".
        assertTrue(factory.parse("1.10") > factory.parse("1.9"))
        // A missing part counts as zero, so 1.2 equals 1.2.0.
        assertEquals(0, factory.parse("1.2").compareTo(factory.parse("1.2.0")))
        // A part that is not a number makes parse throw.
        assertTrue(runCatching { factory.parse("1.x") }.isFailure)
    }

    @Test
    fun storeBuildsUpgradeOnlyBelowTheMinimum() {
        assertNull(check("3.67", false, null))
        // Being equal to the minimum is not below it, and enterpriseVersion plays no part for a
        // store build.
        assertNull(check("3.67", false, ConfigurationDto(minSupportedVersion = "3.67", enterpriseVersion = "9")))
        assertEquals(ForceUpgradeType(false, null, soft = false),
            check("3.67", false, ConfigurationDto(minSupportedVersion = "3.68")))
    }

    @Test
    fun enterpriseBuildsGetASoftUpgradeBelowTheEnterpriseVersion() {
        val config = ConfigurationDto(enterpriseUrl = "https://example.org/app", enterpriseVersion = "3.70", minSupportedVersion = "3.60")
        assertEquals(ForceUpgradeType(true, "https://example.org/app", soft = true), check("3.67", true, config))
        // Against this configuration, 3.67 lies between the minimum and the enterprise version and
        // gets a soft upgrade; 3.50 is below the minimum and gets a hard one; 3.70 equals the
        // enterprise version and gets none.
        assertEquals(ForceUpgradeType(true, "https://example.org/app", soft = false), check("3.50", true, config))
        assertNull(check("3.70", true, config))
    }
}
