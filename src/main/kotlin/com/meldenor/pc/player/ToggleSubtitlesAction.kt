package com.meldenor.pc.player

import androidx.compose.runtime.MutableState

/**
 * Builds the Toggle-Subtitles callback.
 */
internal fun toggleSubtitlesAction(
    subtitleKey: String,
    ownCues: List<Cue>,
    player: PcMediaPlayer,
    subChoice: MutableState<String>,
): () -> Unit = { toggleSubtitles(subtitleKey, ownCues, player, subChoice) }
