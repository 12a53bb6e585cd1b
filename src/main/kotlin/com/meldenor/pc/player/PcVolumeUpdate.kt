package com.meldenor.pc.player

/**
 * Copies the player's current volume and mute state into [PcPlayerPrefs],
 * leaving the other fields unchanged.
 */
internal class PcVolumeUpdate(private val player: PcMediaPlayer) :
    (PcPlayerPrefs) -> PcPlayerPrefs {
    /**
     * Only volume and mute come from the player. Every other preference is carried over from the
     * incoming prefs by copy.
     */
    override fun invoke(prefs: PcPlayerPrefs): PcPlayerPrefs =
        prefs.copy(volume = player.volume, muted = player.muted)
}
