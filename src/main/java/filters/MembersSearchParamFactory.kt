package filters

import javax.inject.Inject
import memberfilters.FilterOption

/** The directory search's query: each filter with a selection, as `field_<id>` and the chosen options' ids. */
class MembersSearchParamFactory @Inject constructor() {
    fun create(filters: List<FilterOption>): Map<String, String> =
        filters.filter { it.selected.isNotEmpty() }.associate { filter -> "field_${filter.id}" to filter.selected.joinToString(",") { it.id } }
}
