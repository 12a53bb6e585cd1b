package com.meldenor.pc.player

import androidx.compose.runtime.MutableState

/**
 * Builds the Subtitle-picker callback.
 */
internal fun pickSubtitleAction(
    player: PcMediaPlayer,
    subChoice: MutableState<String>,
): (String) -> Unit = { subtitle -> pickSubtitle(player, subChoice, subtitle) }
