package com.meldenor.pc

import com.meldenor.app.data.repository.ContentRepository
import com.meldenor.pc.dev.renderToPng
import com.meldenor.pc.player.PcMediaPlayer
import com.meldenor.pc.player.Subtitles
import com.meldenor.pc.player.VlcRuntime
import java.io.File
import java.nio.charset.Charset
import kotlinx.coroutines.runBlocking

/**
 * Runs the diagnostics and writes one OK/FAIL line per check to selftest.txt in [dir].
 * A crash in any check is recorded as a final FAIL line.
 * With [urlFile], the first non-blank line in it is played too.
 */
fun selfTest(dir: File, urlFile: File? = null) {
    dir.mkdirs()
    val out = StringBuilder()
    // Checks run in order, so a crash skips every later check, but the lines already written are
    // kept.
    runCatching {
        out.line(true, "version ${BuildInfo.VERSION_NAME} (${BuildInfo.VERSION_CODE})")

        // 1. VLC runtime.
        // Without it every playback path is dead.
        out.line(VlcRuntime.dir != null, "vlc dir: ${VlcRuntime.dir}")
        out.line(VlcRuntime.factory != null, "vlc factory: ${VlcRuntime.factory?.application()?.version() ?: VlcRuntime.failure()}")

        // 2. Arabic text must decode as Arabic, not mojibake.
        out.line(runCatching { Charset.forName("windows-1256") }.isSuccess, "windows-1256 charset")
        out.line(
            Subtitles.parse("1\n00:00:01,000 --> 00:00:02,000\nسلام\n".toByteArray(Charset.forName("windows-1256"))).singleOrNull()?.text == "سلام",
            "legacy arabic subtitle decode",
        )

        // 3. The repository must load home over HTTPS.
        val home = runBlocking { ContentRepository().home() }
        out.line(home.isSuccess, "https home: ${home.exceptionOrNull()?.message ?: "${home.getOrNull()?.rows?.size} rows"}")

        // 4. Render home to a PNG and check that it isn't near-empty.
        renderToPng(File(dir, "selftest-home.png"), 1600, 900, 6, 1500) {
            App()
        }
        // A PNG under 50,000 bytes counts as near-empty. 1600x900 with real content compresses to
        // more.
        out.line(File(dir, "selftest-home.png").length() > 50_000, "render home")

        // 5. Open the URL from urlFile, play it and release the player.
        urlFile?.takeIf { it.isFile }?.readLines()?.firstOrNull { it.isNotBlank() }?.let { url ->
            val player = PcMediaPlayer()
            val started = System.currentTimeMillis()
            // The position is in milliseconds, so 600_000 starts playback at 10:00.
            // Starts 600,000 ms in, so the position check also proves seeking worked.
            player.open(url.trim(), 600_000)
            // Start at 10 minutes and wait up to 30s for playback to pass 10:03.
            while (System.currentTimeMillis() - started < 30_000 && player.position < 603_000) Thread.sleep(200)
            val frames = player.frames
            out.line(
                frames.frameNo > 20 && player.position >= 603_000,
                "playback: ${frames.frameNo} frames, ${frames.width}x${frames.height}, pos ${player.position / 1000}s, " +
                    "audio ${player.audioTracks.size}, in ${System.currentTimeMillis() - started} ms, error=${player.error}",
            )
            player.release()
            // Release is asynchronous. The check fails if it has not finished within 10 seconds.
            out.line(player.awaitReleased(10_000), "player release")
        }
    }.onFailure { out.line(false, "crash: $it") }
    // The file is written even after a crash, so a partial report still lands on disk.
    // Written after all checks, so a hang inside a check leaves no log at all.
    File(dir, "selftest.txt").writeText(out.toString())
}

private fun StringBuilder.line(ok: Boolean, what: String) {
    // "OK" is padded to the width of "FAIL" so the results line up.
    appendLine("${if (ok) "OK  " else "FAIL"} $what")
}
