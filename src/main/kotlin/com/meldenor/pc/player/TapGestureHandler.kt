package com.meldenor.pc.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.isPrimaryPressed
import com.meldenor.pc.ui.WindowActions

/**
 * Body of the play-surface `pointerInput` tap detector.
 * One pointer gesture on the surface: while the menu is open a tap only closes
 * it; otherwise a single tap toggles play, and a second tap within 300 ms undoes
 * that toggle and switches fullscreen instead.
 */
internal suspend fun AwaitPointerEventScope.handleTap(
    lastTap: MutableLongState,
    player: PcMediaPlayer,
    window: WindowActions?,
    menuOpen: MutableState<Boolean>,
    autoCancelled: MutableState<Boolean>,
    flash: MutableState<Flash?>,
    activity: MutableLongState,
) {
    // Wait for a pointer going down; only react to the primary button.
    awaitFirstDown()
    // Non-primary buttons are ignored, so a right-click never toggles playback or fullscreen.
    if (!currentEvent.buttons.isPrimaryPressed) return
    // A cancelled press (pointer consumed or dragged away) yields null and counts as no tap.
    val up = waitForUpOrCancellation() ?: return

    // An open menu swallows the tap, and lastTap is left unchanged, so the next tap cannot pair
    // with an earlier one.
    if (menuOpen.value) {
        menuOpen.value = false // tap only closes the menu; never pauses
        return
    }

    val now = up.uptimeMillis
    // With lastTap at 0, any real uptime exceeds 300 ms, so a third quick tap starts a new pair.
    if (now - lastTap.longValue < 300L) {
        // Second tap within 300 ms → toggle fullscreen.
        lastTap.longValue = 0L
        // The first tap already toggled playback, so undo it.
        player.togglePause()
        window?.toggleFullscreen()
    } else {
        // Remember the tap time to detect a possible second tap.
        lastTap.longValue = now
        togglePlay(player, autoCancelled, flash, activity)
    }
}
