/*
 * On Compose disposal, reports watch progress, saves the player's volume, speed, cinema and repeat
 * settings to PcPrefs, then releases the player.
 */
package com.meldenor.pc.player

import androidx.compose.runtime.DisposableEffectResult

import com.meldenor.app.ui.viewmodel.PlayerSource

class PcPlayerDisposeResult(
    private val player: PcMediaPlayer,
    private val source: PlayerSource,
) : DisposableEffectResult {
    override fun dispose() {
        val pos = player.position; val dur = player.duration
        if (pos > 5_000 && dur > 0) {
            val s = (pos / 1000L).toInt(); val t = (dur / 1000L).toInt()
            // Counts as finished within five seconds of the end: position 1496 s of 1500 s gives
            // true.
            source.reportProgressOnExit(s, t, s >= t - 5)
        }
        PcPrefs.update { it.copy(
            volume = player.volume,
            speed = player.playbackSpeed.toDouble(),
            cinema = player.cinemaMode,
            repeat = player.repeatOne,
        ) }
        player.release()
    }
}
