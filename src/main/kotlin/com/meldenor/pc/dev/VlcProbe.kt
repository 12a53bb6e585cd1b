/*
 * Runs a headless player check from the command line, taking a file holding the stream URL, a PNG
 * output path and an optional start in ms. It opens the stream, polls until playback is under way,
 * prints track and subtitle details and saves one frame. It then pauses, resumes and seeks,
 * printing what changed, and ends by releasing the player and halting the process.
 */
package com.meldenor.pc.dev

import com.meldenor.pc.player.PcMediaPlayer
import com.meldenor.pc.player.VlcRuntime
import java.io.File
import kotlin.system.exitProcess
import org.jetbrains.skia.EncodedImageFormat
import uk.co.caprica.vlcj.log.LogLevel

/** Headless playback probe: play a URL, capture a frame, exercise the controls. Prints what it observes. */
fun main(args: Array<String>) {
    // args[0] names a file whose trimmed contents are the URL.
    val url = File(args[0]).readText().trim()
    val out = File(args[1])
    // A missing or non-numeric third argument starts at 600_000 ms, ten minutes in.
    val startMs = args.getOrNull(2)?.toLongOrNull() ?: 600_000L

    println("VLC: ${VlcRuntime.dir}")
    // Engine warnings go to stdout, minus the "discarded" and "on top" noise.
    val vlcLog = VlcRuntime.factory?.application()?.newLog()?.also { log ->
        log.setLevel(LogLevel.WARNING)
        log.addLogListener { level, module, _, _, _, _, _, message ->
            if (!message.contains("discarded", ignoreCase = true) && !message.contains("on top")) println("[vlc $level] $module: $message")
        }
    }
    val p = PcMediaPlayer()
    if (!p.available) {
        println("✗ ${VlcRuntime.failure()}")
        exitProcess(1)
    }

    // Optionally let the player own the subtitle.
    if (System.getProperty("kovi.probe.ownsubs") == "true") p.ownSubtitleActive = true

    val t0 = System.currentTimeMillis()
    p.open(url, startMs)
    var firstFrameAt = -1L
    // Polls every 100 ms for up to 30 s until a frame exists and position is 3 s past the start,
    // e.g. 603_000 ms by default.
    while (System.currentTimeMillis() - t0 < 30_000 && (!p.frames.hasFrame || p.position < startMs + 3000)) {
        // Stays -1, and is printed so, if no frame appears within the window.
        if (firstFrameAt < 0 && p.frames.hasFrame) firstFrameAt = System.currentTimeMillis() - t0
        Thread.sleep(100)
    }
    println("first frame after $firstFrameAt ms · 3s played after ${System.currentTimeMillis() - t0} ms · " +
        "size=${p.frames.width}x${p.frames.height} frames=${p.frames.frameNo}")
    println("duration=${p.duration} position=${p.position} playing=${p.playing} error=${p.error}")
    println("audio tracks=${p.audioTracks} selected=${p.audioTrack}")
    println("embedded subtitles=${p.embeddedSubtitles.size} chosen=${p.embeddedSubtitle} arabic=${p.arabicEmbedded}")

    p.frames.snapshot()?.let { frame ->
        val data = frame.encodeToData(EncodedImageFormat.PNG)!!
        out.parentFile.mkdirs()
        out.writeBytes(data.bytes)
        println("✓ frame → ${out.name}")
    }

    // Exercise the engine like a user would: pause, resume, seek.
    Thread.sleep(2_000)
    p.togglePause(); Thread.sleep(1_000)
    // Baselines are taken a second into the pause, so the next 2 s show whether frames or position
    // still move.
    val pausedFrames = p.frames.frameNo
    val pausedAt = p.position
    Thread.sleep(2_000)
    println("paused: playing=${p.playing} frames while paused=${p.frames.frameNo - pausedFrames} " +
        "moved=${p.position - pausedAt} ms")
    p.togglePause(); Thread.sleep(1_500)
    println("resumed: playing=${p.playing} position=${p.position}")

    val frozenFrames = p.frames.frameNo
    p.seekTo(p.position + 60_000)
    Thread.sleep(5_000)
    println("after seek +60s: position=${p.position} frames +${p.frames.frameNo - frozenFrames} buffering=${p.buffering}")

    val r0 = System.currentTimeMillis()
    p.release()
    // Waits at most 15 s; a false result prints STUCK.
    val closed = p.awaitReleased(15_000)
    println("release ${if (closed) "OK" else "STUCK"} in ${System.currentTimeMillis() - r0} ms (log=${vlcLog != null})")
    // halt ends the JVM without running shutdown hooks, whatever engine threads remain.
    Runtime.getRuntime().halt(0)
}
