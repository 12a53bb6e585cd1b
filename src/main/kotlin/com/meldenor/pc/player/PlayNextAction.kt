package com.meldenor.pc.player

import androidx.compose.runtime.State
import com.meldenor.app.data.api.dto.EpisodeListItemDto

/**
 * Builds the Play-Next callback.
 */
internal fun playNextAction(
    next: State<EpisodeListItemDto?>,
    onPlayEpisode: (Int, Long) -> Unit,
): () -> Unit = { playNext(next, onPlayEpisode) }
