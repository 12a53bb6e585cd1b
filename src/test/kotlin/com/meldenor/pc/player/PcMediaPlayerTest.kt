package com.meldenor.pc.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import com.meldenor.app.data.api.dto.SceneSegmentDto
import com.meldenor.app.playback.SceneGuard
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Color

/** Plays a clip made here with ffmpeg (two audio tracks, an embedded Arabic subtitle) through libVLC. */
class PcMediaPlayerTest {
    /**
     * The clip is reused across runs: media() skips ffmpeg once the file exists, so a changed
     * recipe takes effect only after the file is deleted.
     */
    private val clip = File("target/test-media/clip.mkv")
    private val url get() = "file://${clip.absolutePath}"

    @BeforeTest
    fun media() {
        // Headless audio that still has a volume (ALSA's null device), unless the run chose one.
        if (System.getProperty("kovi.vlc.args") == null) System.setProperty("kovi.vlc.args", "--aout=alsa --alsa-audio-device=null")
        // The libVLC folder VlcRuntime looks for, linked to the machine's libraries.
        val vlc = File("appResources/windows/vlc")
        // Linking is skipped once libvlccore.dll exists; on a first run, first() throws if
        // ldconfig lists no such library, which fails the setup.
        if (!File(vlc, "libvlccore.dll").isFile) {
            vlc.mkdirs()
            val libs = ProcessBuilder("ldconfig", "-p").start().inputStream.bufferedReader().readLines()
            for ((link, lib) in listOf("libvlc.dll" to "libvlc.so.5", "libvlccore.dll" to "libvlccore.so.9")) {
                // ldconfig -p prints lines like "libvlc.so.5 (libc6,x86-64) => /path". The
                // trailing space in the prefix keeps a longer name from matching, and the text
                // after "=> " is the link target.
                val target = libs.first { it.trim().startsWith("$lib ") }.substringAfter("=> ").trim()
                java.nio.file.Files.createSymbolicLink(File(vlc, link).toPath(), File(target).toPath())
            }
        }
        if (clip.isFile) return
        clip.parentFile.mkdirs()
        // The cue runs from 0.5 s to 19 s, nearly the whole clip, so the embedded subtitle is on
        // screen at any position the tests check.
        val srt = File(clip.parentFile, "ar.srt").apply { writeText("1\n00:00:00,500 --> 00:00:19,000\nترجمة\n") }
        // The three generated inputs and the SRT are mapped to one H.264 video, two AAC audio
        // tracks tagged kor and ara, and one Arabic subtitle stream, cut to 20 seconds.
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-y", "-loglevel", "error",
            "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=frequency=440",
            "-f", "lavfi", "-i", "sine=frequency=660", "-i", srt.path, "-t", "20",
            "-map", "0:v", "-map", "1:a", "-map", "2:a", "-map", "3:s",
            "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-c:s", "srt",
            "-metadata:s:a:0", "language=kor", "-metadata:s:a:1", "language=ara", "-metadata:s:s:0", "language=ara",
            clip.path,
        ).inheritIO().start()
        check(ffmpeg.waitFor() == 0) { "ffmpeg failed" }
    }

    /**
     * Polls what every 50 ms until it is true; check throws IllegalStateException("timed out")
     * once ms has passed.
     */
    private fun await(ms: Long = 15_000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test
    fun `plays from a position, pauses, seeks, sets the volume and releases`() {
        val p = PcMediaPlayer()
        assertTrue(p.available, VlcRuntime.failure())
        // The saved level, set before opening as the player screen does: libVLC reports it back as 0.79999995.
        p.setVolumeLevel(80)
        p.open(url, 5_000)
        // The clip is opened at 5000 ms, so a position of 6000 or more means at least one second
        // has played. Waiting for both audio tracks and the embedded subtitle keeps the asserts
        // below from running before libVLC has reported them.
        await { p.frames.frameNo > 10 && p.position >= 6_000 && p.audioTracks.size == 2 && p.embeddedSubtitle >= 0 }
        assertEquals(80, p.volume)
        assertEquals(listOf("الكورية", "العربية"), p.audioTracks.map(::audioLabel))
        // The embedded Arabic track is shown when no own subtitle is.
        assertEquals(p.arabicEmbedded.single().id, p.embeddedSubtitle)

        p.togglePause()
        await { !p.playing }
        // The 300 ms pause lets any frame already in flight land before the position is sampled;
        // after that, the position must stay fixed for 700 ms.
        Thread.sleep(300)
        val at = p.position
        Thread.sleep(700)
        assertEquals(at, p.position)
        p.togglePause()
        p.seekTo(15_000)
        await { p.playing && p.position >= 15_500 }
        // A seek made just after opening lands on the new source, not on the one it replaces.
        p.open(url, 1_000)
        p.seekTo(12_000)
        // Reaching 13000 within 6 s needs the seek to 12000 to have taken effect, because playing
        // on from 1000 would take about 12 s.
        await(6_000) { p.position >= 13_000 }

        p.setVolumeLevel(40)
        // vlcVolume reads libVLC's own level, which may lag behind the setter, so it is polled
        // before volume is compared.
        await { p.vlcVolume() == 40 }
        assertEquals(40, p.volume)
        p.release()
        assertTrue(p.awaitReleased(10_000))
    }

    @Test
    fun `draws the whole picture when libVLC pads the frame buffer`() {
        // 640x360 reaches the format callback as 640x386, the whole picture scaled into it.
        val band = File("target/test-media/band360.mp4")
        if (!band.isFile) {
            val ffmpeg = ProcessBuilder(
                "ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "color=c=gray:s=640x360:r=25:d=5,drawbox=y=270:w=640:h=45:color=white:t=fill",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", band.path,
            ).inheritIO().start()
            check(ffmpeg.waitFor() == 0) { "ffmpeg failed" }
        }
        val p = PcMediaPlayer()
        p.open("file://${band.absolutePath}", 0)
        await { p.frames.frameNo > 10 && p.position >= 1_000 }
        // The scene matches the video's visible size, so each row sampled below maps one to one
        // onto a picture row.
        val scene = ImageComposeScene(640, 360) { Canvas(Modifier.fillMaxSize()) { p.frames.draw(this, false) } }
        val shot = Bitmap.makeFromImage(scene.render(0))
        scene.close()
        p.release()
        // Full width: the visible size (640x360) has set the aspect.
        assertEquals(255, Color.getA(shot.getColor(1, 180)))
        // The white band covers rows 270..314 of the picture, as in ffmpeg's frame.
        val white = (0 until 360).filter { Color.getG(shot.getColor(320, it)) > 200 }
        assertTrue(white.first() in 268..272 && white.last() in 312..316, "band drawn at rows ${white.first()}..${white.last()}")
        assertTrue(p.awaitReleased(10_000))
    }

    @Test
    fun `the scene driver jumps over a skipped scene and silences a muted one`() {
        val p = PcMediaPlayer()
        // The skip covers 3–8 s and the mute 10–11.5 s; startAt(4000) falls inside the skip and
        // yields 8100, 100 ms past its end.
        val driver = PcSceneDriver(p, SceneGuard(listOf(SceneSegmentDto(3_000, 8_000, "skip"), SceneSegmentDto(10_000, 11_500, "mute"))))
        assertEquals(8_100L, driver.startAt(4_000))
        p.open(url, 1_000)
        var skipped = false
        var silent = false
        val end = System.currentTimeMillis() + 25_000
        while (p.position < 12_500) {
            check(System.currentTimeMillis() < end) { "timed out at ${p.position}" }
            // tick drives the guard once and returns how long to sleep before the next call.
            Thread.sleep(driver.tick())
            skipped = skipped || driver.state.skip
            val pos = p.position
            // The window 3500..7500 leaves 500 ms at each end for the jump; playing inside it
            // while the driver is not in its skip state fails the test.
            if (p.playing && pos in 3_500..7_500 && !driver.state.skip) fail("played inside the skipped scene at $pos")
            // Silence is checked only well inside the muted span, where both the guard gain and
            // libVLC's volume must be 0.
            if (pos in 10_300..11_200) silent = silent || (p.guardGain == 0f && p.vlcVolume() == 0)
        }
        assertTrue(skipped)
        assertTrue(silent)
        // After the muted scene the gain is back to 1, and libVLC's level returns to the player's
        // own volume.
        assertEquals(1f, p.guardGain)
        await { p.vlcVolume() == p.volume }
        p.release()
        assertTrue(p.awaitReleased(10_000))
    }
}
