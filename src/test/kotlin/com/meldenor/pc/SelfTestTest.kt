package com.meldenor.pc

import com.meldenor.testing.Backend
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** `--selftest DIR URLFILE` against the replacement server, playing its generated media. */
class SelfTestTest {
    @Test
    fun `every self-test line is OK`() {
        // The home line needs a signed-in session, and signIn starts the subscription that sign-in
        // requires.
        Backend.signIn("sara@kovi.test", "sara-pass-1")
        val dir = File("target/selftest").apply { mkdirs() }
        // The URL file holds one line, the stub server's generated 360p clip, for the playback
        // line.
        val urlFile = File(dir, "url.txt").apply { writeText("${Backend.server.baseUrl}media/video_360.mp4\n") }

        selfTest(dir, urlFile)

        val lines = File(dir, "selftest.txt").readLines()
        // The joined report is the message of every assertion, so a failure shows all lines.
        val report = lines.joinToString("\n")
        // version, vlc dir, vlc factory, windows-1256, arabic decode, home, render, playback, release
        assertEquals(9, lines.size, report)
        assertTrue(lines[7].contains("playback") && lines[8].contains("player release"), report)
        assertTrue(lines.all { it.startsWith("OK") }, report)
    }
}
