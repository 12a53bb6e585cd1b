package com.meldenor.pc.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private fun togglePlayAction(
    player: PcMediaPlayer,
    autoCancelledFlag: MutableState<Boolean>,
    flash: MutableState<Flash?>,
    activity: MutableLongState,
): () -> Unit = { togglePlay(player, autoCancelledFlag, flash, activity) }
