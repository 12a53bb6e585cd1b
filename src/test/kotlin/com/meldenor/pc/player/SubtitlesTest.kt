/*
 * Feeds Subtitles.parse raw SRT bytes and compares the Cue list it returns. The sample has CRLF
 * line ends, an italic tag and a two-line cue, which parse reduces to plain text joined by a
 * newline.
 */
package com.meldenor.pc.player

import java.nio.charset.Charset
import kotlin.test.Test
import kotlin.test.assertEquals

class SubtitlesTest {
    private val srt = "1\r\n00:00:01,000 --> 00:00:02,500\r\n<i>سلام</i>\r\nعليكم\r\n\r\n" +
        "2\r\n00:00:03,000 --> 00:00:04,000\r\nمرحبا\r\n"
    private val cues = listOf(Cue(1_000, 2_500, "سلام\nعليكم"), Cue(3_000, 4_000, "مرحبا"))

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun `UTF-8, windows-1256 and byte-order marks read alike`() {
        assertEquals(cues, Subtitles.parse(srt.toByteArray(Charsets.UTF_8)))
        assertEquals(cues, Subtitles.parse(srt.toByteArray(Charset.forName("windows-1256"))))
        assertEquals(cues, Subtitles.parse(bytes(0xEF, 0xBB, 0xBF) + srt.toByteArray(Charsets.UTF_8)))
    }

    @Test
    fun `broken blocks are left out and the rest come in time order`() {
        // Left out: a block with no timing, one whose end is not a time, and one with no text.
        // "01,5" is read as 1500 ms, and block 1 still comes first.
        val text = "garbage\n\n2\n00:00:05,000 --> 00:00:06,000\nب\n\n1\n00:00:01,5 --> 00:00:02,000\nأ\n\n" +
            "3\n00:00:07,000 --> later\nج\n\n4\n00:00:08,000 --> 00:00:09,000\n\n"
        assertEquals(listOf(Cue(1_500, 2_000, "أ"), Cue(5_000, 6_000, "ب")), Subtitles.parse(text.toByteArray()))
        assertEquals(emptyList(), Subtitles.parse(bytes(0x00, 0xC3, 0x28, 0xFF)))
        assertEquals(emptyList(), Subtitles.parse(ByteArray(0)))
    }
}
