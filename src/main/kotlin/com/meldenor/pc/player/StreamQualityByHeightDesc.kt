package com.meldenor.pc.player

import com.meldenor.app.data.api.dto.StreamQualityDto

import kotlin.comparisons.compareValues

private class StreamQualityByHeightDesc : Comparator<StreamQualityDto> {
    override fun compare(a: StreamQualityDto, b: StreamQualityDto) = compareValues(b.height, a.height)
}
