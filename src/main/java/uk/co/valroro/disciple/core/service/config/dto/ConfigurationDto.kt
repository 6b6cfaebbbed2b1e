package uk.co.valroro.disciple.core.service.config.dto

/** The configuration that the backend serves (/api/v1/configuration). */
class ConfigurationDto(
    val enterpriseUrl: String? = null,
    val enterpriseVersion: String = "0",
    val minSupportedVersion: String = "0",
    val colors: Map<String, String>? = null
)
