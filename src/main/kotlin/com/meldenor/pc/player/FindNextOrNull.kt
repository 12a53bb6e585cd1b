package com.meldenor.pc.player

import com.meldenor.app.data.api.dto.EpisodeDetailResponse
import com.meldenor.app.data.api.dto.EpisodeListItemDto

// استعلام للعرض فقط: أي فشل يعني عدم وجود حلقة تالية
internal suspend fun findNextOrNull(e: EpisodeDetailResponse): EpisodeListItemDto? = runCatching { findNext(e) }.getOrNull()
