package com.meldenor.pc.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Builds the skip callback.
 */
internal fun skipAction(
    player: PcMediaPlayer,
    flash: MutableState<Flash>,
    activity: MutableLongState,
): (Long) -> Unit = { deltaS -> skip(player, flash, activity, deltaS) }
