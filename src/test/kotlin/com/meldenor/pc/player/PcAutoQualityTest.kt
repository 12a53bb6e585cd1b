/*
 * Exercises PcAutoQuality, which turns a measured line speed kept in PcPrefs into a resolution
 * ceiling and steps down a quality ladder after stalls. Each test starts from default
 * PcPlayerPrefs, so lineKbps and any manual choice never carry over between tests.
 */
package com.meldenor.pc.player

import com.meldenor.app.data.api.dto.StreamQualityDto
import com.meldenor.pc.Platform
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PcAutoQualityTest {
    @BeforeTest
    fun reset() = PcPrefs.update { PcPlayerPrefs() }

    @Test
    fun `the measured line sets the ceiling unless the user chose one`() {
        assertEquals(720, PcAutoQuality.ceiling())
        PcAutoQuality.record(10_000)
        assertEquals(1080, PcAutoQuality.ceiling())
        // A zero reading leaves the smoothed speed as it was: only the 1000 reading moves it, from
        // 10000 to 7300.
        PcAutoQuality.record(0)
        PcAutoQuality.record(1_000)
        // Smoothed 70/30: (10000 * 7 + 1000 * 3) / 10.
        assertEquals(7_300, PcPrefs.value.lineKbps)
        PcAutoQuality.setManual(360)
        assertEquals(360, PcAutoQuality.ceiling())
        PcAutoQuality.setManual(PcAutoQuality.AUTO)
        assertEquals(1080, PcAutoQuality.ceiling())
        assertTrue(File(Platform.dataDir, "player.json").readText().contains("\"lineKbps\":7300"))
        PcPrefs.update { it.copy(lineKbps = 500) }
        assertEquals(360, PcAutoQuality.ceiling())
    }

    @Test
    fun `stalls step down and pull the line toward the lower tier`() {
        val ladder = listOf(StreamQualityDto(360), StreamQualityDto(1080), StreamQualityDto(720))
        // The ladder is unordered; stepDown gives the next lower tier that exists (1080 gives 720)
        // and null when none is lower (360).
        assertEquals(720, PcAutoQuality.stepDown(ladder, 1080))
        assertNull(PcAutoQuality.stepDown(ladder, 360))
        PcPrefs.update { it.copy(lineKbps = 5_000) }
        // With the line at 5000, stalls at 720 bring it to 3500; a height that is no tier (999)
        // leaves it unchanged.
        PcAutoQuality.noteStalls(720)
        assertEquals(3_500, PcPrefs.value.lineKbps)
        PcAutoQuality.noteStalls(999)
        assertEquals(3_500, PcPrefs.value.lineKbps)
    }
}
