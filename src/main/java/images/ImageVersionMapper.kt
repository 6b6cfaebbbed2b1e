package images

import uk.co.valroro.disciple.core.kernel.model.value.ImageVersion2
import uk.co.valroro.disciple.core.service.common.CommonImageVersionsDto

object ImageVersionMapper {
    /** The image's sizes by name, as the app keeps them. */
    fun toVersions(versions: Map<String, CommonImageVersionsDto.ImageVersionDto>?): Map<String, ImageVersion2> =
        versions.orEmpty().mapValues { (_, version) -> ImageVersion2(version.url, version.width, version.height) }
}
