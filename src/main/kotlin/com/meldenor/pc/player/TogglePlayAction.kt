package com.meldenor.pc.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Builds the Play/Pause callback.
 */
internal fun togglePlayAction(
    player: PcMediaPlayer,
    autoCancelled: MutableState<Boolean>,
    flash: MutableState<Flash?>,
    activity: MutableLongState,
): () -> Unit = { togglePlay(player, autoCancelled, flash, activity) }
