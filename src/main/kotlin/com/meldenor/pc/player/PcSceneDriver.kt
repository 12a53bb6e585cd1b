/*
 * Applies a SceneGuard to a PcMediaPlayer by polling: tick() takes the player's estimated
 * position, asks the guard for the scene state, sets guardGain from it and seeks forward when the
 * state carries a skipTo. After such a jump, gain stays at 0 until the player reports reaching the
 * target. tick() returns the delay in ms before it should be called again, shorter near
 * checkpoints. seek() and startAt() send user seeks and resume positions through the guard first.
 */
package com.meldenor.pc.player

import com.meldenor.app.playback.SceneGuard

/**
 * يطبّق [SceneGuard] على مشغّل PC: يتخطى المقاطع المحجوبة ويضبط الصوت وفق حالة المشهد.
 */
class PcSceneDriver(private val player: PcMediaPlayer, val guard: SceneGuard) {

    /**
     * -1 means no jump is pending; jumpAt and jumpEvents record when the jump seek was issued and
     * the player's time-event count at that moment, so a stalled jump can be detected.
     */
    private var jumpTarget = -1L
    private var jumpAt = 0L
    private var jumpEvents = 0L
    private var jumpState: SceneGuard.State = SceneGuard.CLEAR

    /** حالة المشهد عند آخر tick(). */
    var state: SceneGuard.State = SceneGuard.CLEAR
        private set

    fun startAt(startMs: Long): Long {
        val target = guard.resumeAt(startMs, player.duration)
        // 100 ms is added only when the guard moved the start: 10000 moved to 15000 returns 15100,
        // while an unchanged start is returned as is.
        return if (target != startMs) target + RESUME_MARGIN_MS else target
    }

    fun seek(targetMs: Long) {
        val from = player.position
        val effective = guard.afterSeek(from, targetMs, player.duration) ?: targetMs
        // Drops any pending jump so the tick() below judges the new position instead of waiting on
        // the old target.
        jumpTarget = -1L
        player.seekTo(effective)
        tick()
    }

    fun tick(now: Long = System.currentTimeMillis()): Long {
        if (guard.isEmpty()) {
            player.guardGain = 1f
            state = SceneGuard.CLEAR
            return 1_000L
        }
        // Stay muted until the player reports reaching the jump target; re-seek if it stalled.
        if (jumpTarget >= 0) {
            if (player.reportedTime < jumpTarget) {
                if (now - jumpAt > 5_000 && player.timeEvents == jumpEvents) {
                    player.seekTo(jumpTarget)
                    jumpAt = now
                }
                state = jumpState
                player.guardGain = 0f
                return 20L
            }
            jumpTarget = -1L
        }

        val pos = player.estimatedPosition(now)
        val s = guard.at(pos, player.duration)
        val skip = s.skipTo
        if (skip != null && skip > pos) {
            jumpEvents = player.timeEvents
            player.seekTo(skip)
            jumpTarget = skip
            jumpAt = now
            jumpState = s.copy(skip = true, gain = 0f, skipTo = null)
            state = jumpState
            player.guardGain = 0f
            return 20L
        }

        player.guardGain = s.gain
        state = s

        if (guard.isNear(pos)) return 20L
        val next = guard.nextCheckpointAfter(pos) ?: return 500L
        // The 0.25 floor keeps a zero rate from dividing by zero. Example: a checkpoint 1000 ms
        // ahead at 2x gives 500, clamped to 250.
        val rate = player.rate.coerceAtLeast(0.25f)
        return ((next - pos) / rate).toLong().coerceIn(20L, 250L)
    }

    private companion object {
        const val RESUME_MARGIN_MS = 100L
    }
}
