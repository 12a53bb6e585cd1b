package com.meldenor.app.playback

import com.meldenor.app.data.api.dto.SceneSegmentDto
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SceneGuardTest {
    // Two skipped scenes that touch (one jump over both) and a muted one.
    private val guard = SceneGuard(listOf(
        SceneSegmentDto(20_000, 25_000, "skip"),
        SceneSegmentDto(10_000, 20_000, "skip"),
        SceneSegmentDto(40_000, 45_000, "mute"),
    ))

    @Test
    fun `a skipped scene jumps to its end, a muted one plays silent`() {
        assertEquals(SceneGuard.CLEAR, guard.at(5_000, 60_000))
        // While skipping, the sound is also at zero gain.
        assertEquals(SceneGuard.State(skip = true, gain = 0f, skipTo = 25_000), guard.at(12_000, 60_000))
        // The jump stops a second before the end, where the player's seeks stop.
        assertEquals(21_000L, guard.at(12_000, 22_000).skipTo)
        assertEquals(SceneGuard.State(skip = false, gain = 0f, skipTo = null), guard.at(41_000, 60_000))
        assertEquals(SceneGuard.CLEAR, guard.at(45_000, 60_000))
    }

    @Test
    fun `starts and seeks never land inside a skipped scene`() {
        // A start inside the skip resumes at its end, and a start outside stays put.
        assertEquals(25_000L, guard.resumeAt(15_000, 0))
        assertEquals(5_000L, guard.resumeAt(5_000, 0))
        // Forward into the scene lands after it, back into it lands before it.
        assertEquals(25_000L, guard.afterSeek(5_000, 15_000, 60_000))
        // A backward seek lands at 9,999, one ms before the merged skip.
        assertEquals(9_999L, guard.afterSeek(30_000, 22_000, 60_000))
        // A seek into a muted scene is not moved.
        assertNull(guard.afterSeek(5_000, 41_000, 60_000))
    }

    @Test
    fun `checkpoints are the scene edges ahead`() {
        // The next edge strictly after the position. After 45,000 there is none.
        assertEquals(10_000L, guard.nextCheckpointAfter(0))
        assertEquals(40_000L, guard.nextCheckpointAfter(25_000))
        assertNull(guard.nextCheckpointAfter(45_000))
        // 9,800 is 200 ms before the 10,000 edge and counts as near. 9,000 is 1,000 ms away and
        // does not.
        assertTrue(guard.isNear(9_800))
        assertFalse(guard.isNear(9_000))
        // A segment that starts and ends at the same time does not count.
        assertTrue(SceneGuard(listOf(SceneSegmentDto(5, 5))).isEmpty())
    }
}
