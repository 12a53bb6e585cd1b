package com.meldenor.pc.player

import com.meldenor.app.data.api.dto.StreamQualityDto

class StreamQualityHeightComparator : Comparator<StreamQualityDto> {
    /**
     * Arguments are swapped, so sorting puts the tallest height first.
     */
    override fun compare(
        a: StreamQualityDto,
        b: StreamQualityDto,
    ) = compareValues(b.height, a.height)
}
