package com.meldenor.pc.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.isPrimaryPressed
import com.meldenor.pc.ui.WindowActions
import kotlin.jvm.internal.Ref

/**
 * One pointer gesture on the surface: while the menu is open a tap only closes
 * it; otherwise a single tap toggles play, and a second tap within 300 ms undoes
 * that toggle and switches fullscreen instead.
 */
private suspend fun AwaitPointerEventScope.handleTapGesture(
    lastTap: Ref.LongRef,
    player: PcMediaPlayer,
    window: WindowActions?,
    menuOpen: MutableState<Boolean>,
    autoCancelledFlag: MutableState<Boolean>,
    flash: MutableState<Flash?>,
    activity: MutableLongState,
) {
    awaitFirstDown()
    if (!currentEvent.buttons.isPrimaryPressed) return
    val up = waitForUpOrCancellation() ?: return
    if (menuOpen.value) {
        menuOpen.value = false // a tap elsewhere just dismisses the menu
        return
    }
    val now = up.uptimeMillis
    if (now - lastTap.element < 300L) {
        lastTap.element = 0L
        player.togglePause()
        window?.toggleFullscreen()
    } else {
        lastTap.element = now
        togglePlay(player, autoCancelledFlag, flash, activity)
    }
}
