package com.meldenor.pc

import com.meldenor.app.data.repository.ContentRepository
import com.meldenor.pc.dev.renderToPng
import com.meldenor.pc.player.PcMediaPlayer
import com.meldenor.pc.player.Subtitles
import com.meldenor.pc.player.VlcRuntime
import com.meldenor.pc.ui.PcApp

import java.io.File
import java.nio.charset.Charset

import kotlinx.coroutines.runBlocking

/**
 * Runs checks from inside the process and writes an OK/FAIL line for each to
 * selftest.txt in [dir]. With [urlFile], the first non-blank line in it is played too.
 */
fun selfTest(dir: File, urlFile: File? = null) {
    dir.mkdirs()
    val log = StringBuilder()
    fun check(ok: Boolean, what: String) { log.append(if (ok) "OK   " else "FAIL ").append(what).append('\n') }
    // Any throw stops the remaining checks but is still logged as a crash line and the file is
    // written.
    runCatching {
        check(true, "version 1.0.1 (1001)")

        // 1. Native runtime. Without it every playback path is dead.
        check(VlcRuntime.dir != null, "vlc dir: ${VlcRuntime.dir}")
        val factory = VlcRuntime.factory
        // On failure the line carries VlcRuntime's failure text instead of the version.
        check(factory != null, "vlc factory: ${factory?.application()?.version() ?: VlcRuntime.failure()}")

        // 2. Legacy charset: Charset.forName throws when the runtime lacks it.
        check(runCatching { Charset.forName("windows-1256") }.isSuccess, "windows-1256 charset")

        // 3. Subtitle decode of a windows-1256 file.
        val srt = "1\n00:00:01,000 --> 00:00:02,000\nسلام\n".toByteArray(Charset.forName("windows-1256"))
        // Passes only when exactly one cue is parsed and its bytes decode back to the same Arabic
        // text.
        check(Subtitles.parse(srt).singleOrNull()?.text == "سلام", "legacy arabic subtitle decode")

        // 4. Network over HTTPS.
        val home = runBlocking { ContentRepository().home() }
        check(home.isSuccess, "https home: ${home.exceptionOrNull()?.message ?: "${home.getOrNull()?.rows?.size} rows"}")

        // 5. The renderer itself.
        renderToPng(File(dir, "selftest-home.png"), 1600, 900, 6, 1500L) { PcApp(true) {} }
        // A file under 50,000 bytes is taken as a blank or failed render.
        check(File(dir, "selftest-home.png").length() > 50_000, "render home")

        // 6. Playback through VLC of the URL in urlFile, if given.
        urlFile?.takeIf { it.isFile }?.readLines()?.firstOrNull { it.isNotBlank() }?.let { url ->
            val player = PcMediaPlayer()
            val t0 = System.currentTimeMillis()
            // Starts 600,000 ms in, so the position check also proves seeking worked.
            player.open(url.trim(), 600_000)
            // Wait up to 30s for the clock to pass 3s beyond the 600s start point.
            while (System.currentTimeMillis() - t0 < 30_000 && player.position < 603_000) {
                Thread.sleep(200)
            }
            // Needs both more than 20 decoded frames and position 603,000 ms or later.
            val advancing = player.frames.frameNo > 20 && player.position >= 603_000

            check(advancing,
                "playback: ${player.frames.frameNo} frames, ${player.frames.width}x${player.frames.height}," +
                    " pos ${player.position / 1000}s, audio ${player.audioTracks.size}," +
                    " in ${System.currentTimeMillis() - t0} ms, error=${player.error}")
            player.release()
            // Waits up to 10s for native release; a timeout is logged as FAIL.
            check(player.awaitReleased(10_000), "player release")
        }
    }.onFailure { check(false, "crash: $it") }

    // Written after all checks, so a hang inside a check leaves no log at all.
    File(dir, "selftest.txt").writeText(log.toString())
}
