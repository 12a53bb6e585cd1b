package com.meldenor.pc.player

import androidx.compose.runtime.MutableState

private fun toggleSubtitlesAction(
    subtitleKey: String,
    ownCues: List<Cue>,
    player: PcMediaPlayer,
    subChoice: MutableState<String>,
): () -> Unit = { toggleSubtitles(subtitleKey, ownCues, player, subChoice) }
