/*
 * Decides from remote configuration whether the app must upgrade. A null result means no upgrade,
 * soft = false means a forced upgrade, and soft = true means an optional upgrade, which only
 * enterprise builds get. The checker parses the app's own version and the configured versions and
 * compares them.
 */
package app.upgrade

import app.config.ConfigurationService
import javax.inject.Inject

data class ForceUpgradeType(
    val isEnterprise: Boolean = false,
    val enterpriseUrl: String? = null,
    val soft: Boolean = false
) {
    class ForceUpgradeChecker @Inject constructor(
        private val versionFactory: SemanticVersion.VersionFactory,
        private val configurationService: ConfigurationService
    ) {
        fun check(): ForceUpgradeType? {
            // Returns null while no configuration value is loaded.
            return configurationService.configuration().value?.let { config ->

                val enterpriseUrl = config.enterpriseUrl
                val appName = configurationService.appSettings()

                val enterpriseApp = appName.enterpriseDistribution ?: false
                val appVersion = versionFactory.parseVersionName()
                // This is parsed for every app, so a malformed enterprise version throws even in
                // builds that are not enterprise builds.
                val enterpriseVersion = versionFactory.parse(config.enterpriseVersion)
                val minSupportedVersion = versionFactory.parse(config.minSupportedVersion)

                val base = ForceUpgradeType(enterpriseApp, enterpriseUrl)

                // Example with minimum 1.2 and enterprise version 1.5: enterprise app 1.4 gets a
                // soft upgrade, 1.1 gets a forced one, and 1.5 gets null. A non-enterprise app 1.1
                // is forced and 1.4 gets null.
                return@let if (enterpriseApp) {
                    when {
                        appVersion >= minSupportedVersion -> {
                            when {
                                appVersion < enterpriseVersion -> base.copy(soft = true)
                                else -> null
                            }
                        }
                        else -> base.copy(soft = false)
                    }
                } else {
                    when {
                        appVersion >= minSupportedVersion -> null
                        else -> base.copy(soft = false)
                    }
                }
            }
        }
    }
}
