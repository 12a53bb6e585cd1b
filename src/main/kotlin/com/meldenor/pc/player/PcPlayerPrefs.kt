package com.meldenor.pc.player

import kotlinx.serialization.Serializable

/**
 * User tunables for the player that should survive recreation.
 *
 * Every field carries a default, so keys missing from stored data decode to these values.
 */
@Serializable
internal data class PcPlayerPrefs(
    val manualCeiling: Int = PcAutoQuality.AUTO,
    val lineKbps: Int = 0,
    val volume: Int = 100,
    val muted: Boolean = false,
    val subtitleSize: Int = 1,
    val subtitleColor: Int = 0,
    val subtitleBackground: Int = 0,
    val subtitlePosition: Int = 1,
    val autoplayNext: Boolean = true,
    val speed: Double = 1.0,
    val cinema: Boolean = false,
    val repeat: Boolean = false,
)
