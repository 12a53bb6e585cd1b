package com.meldenor.app.playback

import com.meldenor.app.data.api.dto.SceneSegmentDto

/**
 * The guarded scenes of one episode: a "skip" scene is jumped over, a "mute" scene plays
 * silently. Built from `EpisodeDetailResponse.scenes`; empty when the episode has none.
 */
class SceneGuard(scenes: List<SceneSegmentDto>) {
    /**
     * Zero- and negative-length scenes are dropped, and the rest are ordered by start, so skipAt
     * returns the earliest scene covering a position.
     */
    private val segments = scenes.filter { it.endMs > it.startMs }.sortedBy { it.startMs }

    /**
     * What the player must do at one position: hide the picture ([skip]), scale the sound by
     * [gain] (0 = silent, 1 = full) and, inside a skipped scene, jump to [skipTo].
     */
    data class State(val skip: Boolean, val gain: Float, val skipTo: Long?)

    fun isEmpty(): Boolean = segments.isEmpty()

    /** The state at [posMs]; a jump target stays a second before the end, where seeks stop. */
    fun at(posMs: Long, durationMs: Long): State {
        if (skipAt(posMs) != null) {
            val end = skipEnd(posMs)
            // Capped at one second before the end when the duration is known. A scene ending at
            // 3,600,000 in a 3,590,000 ms episode jumps to 3,589,000. A duration of 0 or less uses
            // the scene end.
            return State(skip = true, gain = 0f, skipTo = if (durationMs > 0) minOf(end, durationMs - 1_000) else end)
        }
        val muted = segments.any { it.action == MUTE && posMs >= it.startMs && posMs < it.endMs }
        return if (muted) State(skip = false, gain = 0f, skipTo = null) else CLEAR
    }

    /** Where to start when asked to start at [startMs]: past the skipped scene it falls in. */
    fun resumeAt(startMs: Long, durationMs: Long): Long = skipEnd(startMs)

    /**
     * A seek into a skipped scene lands after it, or before it when seeking back, so the user
     * can still go back past it; null keeps [targetMs].
     */
    fun afterSeek(fromMs: Long, targetMs: Long, durationMs: Long): Long? {
        var start = skipAt(targetMs)?.startMs ?: return null
        if (targetMs >= fromMs) return skipEnd(targetMs)
        // Walks back over touching skip scenes by probing the millisecond before each start, and
        // clamps the result at 0.
        while (true) start = skipAt(start - 1)?.startMs ?: return (start - 1).coerceAtLeast(0)
    }

    /** Whether a scene starts or ends within [NEAR_MS] after [posMs]. */
    fun isNear(posMs: Long): Boolean = nextCheckpointAfter(posMs)?.let { it - posMs <= NEAR_MS } ?: false

    /** The next scene start or end after [posMs], or null when none follows. */
    fun nextCheckpointAfter(posMs: Long): Long? =
        segments.asSequence().flatMap { sequenceOf(it.startMs, it.endMs) }.filter { it > posMs }.minOrNull()

    /**
     * Any action other than "mute" counts as a skip.
     */
    private fun skipAt(posMs: Long) = segments.firstOrNull { it.action != MUTE && posMs >= it.startMs && posMs < it.endMs }

    /** The end of the skipped scenes at [posMs], following scenes that touch or overlap. */
    private fun skipEnd(posMs: Long): Long {
        var end = posMs
        // Follows chained scenes. Skips at 10,000–20,000 and 20,000–30,000 from 15,000 give
        // 20,000, then 30,000, and stop where no skip scene covers the position.
        while (true) end = skipAt(end)?.endMs ?: return end
    }

    companion object {
        /** Nothing guarded: full picture and sound. */
        val CLEAR = State(skip = false, gain = 1f, skipTo = null)
        private const val MUTE = "mute"
        private const val NEAR_MS = 300L
    }
}
