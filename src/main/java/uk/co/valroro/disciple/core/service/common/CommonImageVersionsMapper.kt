package uk.co.valroro.disciple.core.service.common

import images.ImageVersionMapper
import uk.co.valroro.disciple.core.kernel.model.value.ImageVersions2

/** The sizes of an image as the app keeps them. */
class CommonImageVersionsMapper {
    fun map(dto: CommonImageVersionsDto) = ImageVersions2(ImageVersionMapper.toVersions(dto.versions))
}
