package com.meldenor.pc.player

import androidx.compose.runtime.MutableState

private fun pickSubtitleAction(
    player: PcMediaPlayer,
    subChoice: MutableState<String>,
): (String) -> Unit = { id -> pickSubtitle(player, subChoice, id) }
