package com.meldenor.pc.player

import com.meldenor.app.data.api.dto.StreamQualityDto

/**
 * "What line does this machine really have?" Measured, not configured.
 *
 * The measurement is persisted in the player prefs instead of re-taken per title.
 */
object PcAutoQuality {

    /** Sentinel for "auto" in [PcPlayerPrefs.manualCeiling]. */
    const val AUTO = 0

    /** Minimum sustained line, in kbps, to pick each height. */
    private val NEED: List<Pair<Int, Int>> = listOf(
        2160 to 20_000,
        1080 to 7_000,
        720 to 2_000,
        480 to 1_000,
        360 to 600,
    )

    /** An unmeasured line caps at 720p. */
    private const val UNKNOWN_CEILING = 720

    /** The ceiling the player must hold right now. */
    fun ceiling(): Int {
        val p = PcPrefs.value
        // A manual choice always overrides the measurement.
        if (p.manualCeiling != AUTO) return p.manualCeiling
        if (p.lineKbps <= 0) return UNKNOWN_CEILING
        // NEED runs from highest to lowest, so the first tier the line meets wins; for example,
        // 5000 kbps gives 720, and anything under 600 falls to 360.
        return NEED.firstOrNull { p.lineKbps >= it.second }?.first ?: 360
    }

    /**
     * Fold one more measured line rate into the estimate: the first sample is taken
     * as is, later ones are smoothed 70/30 against the stored estimate.
     */
    fun record(kbps: Int) {
        // Zero or negative samples are dropped, so they never reset the estimate.
        if (kbps <= 0) return
        PcPrefs.update {
            // For example, a stored 4000 and a new 10000 give (28000 + 30000) / 10 = 5800, using
            // integer division.
            val smoothed = if (it.lineKbps <= 0) kbps
                else (it.lineKbps * 7 + kbps * 3) / 10
            it.copy(lineKbps = smoothed)
        }
    }

    /** An explicit user choice of ceiling; [AUTO] goes back to the measured one. */
    fun setManual(height: Int) {
        PcPrefs.update { it.copy(manualCeiling = height) }
    }

    /**
     * A stall at [lowerHeight] pulls the line estimate toward that tier's need,
     * never above the current estimate. Unknown heights are ignored.
     */
    fun noteStalls(lowerHeight: Int) {
        // Only heights listed in NEED count; any other height returns without a change.
        val floor = NEED.firstOrNull { it.first == lowerHeight }?.second ?: return
        PcPrefs.update {
            // For example, a stored 5000 after a 720 stall becomes min(5000, 3500) = 3500, and a
            // stored 1500 stays 1500.
            it.copy(lineKbps = if (it.lineKbps <= 0) floor
                else minOf(it.lineKbps, (it.lineKbps + floor) / 2))
        }
    }

    /** The highest listed height below [height], or null if there is none. */
    fun stepDown(qualities: List<StreamQualityDto>, height: Int): Int? =
        qualities.map { it.height }.filter { it in 1 until height }.maxOrNull()
}
