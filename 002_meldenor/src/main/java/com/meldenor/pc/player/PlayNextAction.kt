package com.meldenor.pc.player

import androidx.compose.runtime.State

import com.meldenor.app.data.api.dto.EpisodeListItemDto

private fun playNextAction(
    next: State<EpisodeListItemDto?>,
    onPlayEpisode: (Int, Long?) -> Unit,
): () -> Unit = { playNext(next, onPlayEpisode) }
