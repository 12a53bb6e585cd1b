/*
 * Runs a headless playback check: it opens a local file or http source in PcMediaPlayer with the
 * volume at zero, then renders an offscreen 1920x1080 scene that draws the player's current frame
 * about 60 times a second for the requested number of seconds. Every 10 seconds it logs VLC stat
 * deltas, frame-delivery timing, scene render cost, CPU load and memory, then resets its
 * per-window counters. At the end the player is released before the scene is closed, and all
 * logged lines are written to the report file.
 */
package com.meldenor.pc.dev

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density

import com.meldenor.pc.player.PcMediaPlayer
import com.meldenor.pc.player.VlcRuntime

import java.io.File
import java.lang.management.ManagementFactory
import kotlin.system.exitProcess

/**
 * اختبار تشغيل آلي بلا واجهةٍ معروضة: يفتح الفيديو ويرسم إطاراته في مشهدٍ
 * ويكتب إحصائيات VLC كل 10 ثوانٍ. يُحفظ التقرير إلى `build/playback-probe.txt`.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun main(args: Array<String>) {
    // An argument starting with @ names a file whose trimmed text becomes the source, e.g.
    // @url.txt reads the address from url.txt; with no first argument this line throws before
    // anything runs.
    val source = args[0].let { if (it.startsWith("@")) File(it.substring(1)).readText().trim() else it }
    // The duration falls back to 300 seconds when the second argument is absent or not an integer.
    val secs = args.getOrNull(1)?.toIntOrNull() ?: 300
    // Any source starting with http, https included, counts as remote and skips the local file
    // check.
    val remote = source.startsWith("http")
    val file = File(source)
    if (!remote && !file.isFile) {
        println("✗ لا ملف: $file")
        exitProcess(2)
    }
    val report = StringBuilder()
    fun say(line: String) {
        println(line)
        report.append(line).append('\n')
    }
    say("VLC: ${VlcRuntime.dir} · ${System.getProperty("kovi.vlc.args")} · $secs ث · " + if (remote) "شبكة" else "قرص")
    val p = PcMediaPlayer()
    if (!p.available) {
        println("✗ ${VlcRuntime.failure()}")
        exitProcess(1)
    }
    p.setVolumeLevel(0)
    val mrl = if (remote) source else "file:///${file.absolutePath.replace(File.separatorChar, '/')}"
    p.open(mrl, 0)

    // مشهد يرسم الإطار الحالي في كل render
    val scene = ImageComposeScene(1920, 1080, density = Density(1f)) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
            Canvas(Modifier.fillMaxSize()) { p.frames.draw(this, fill = false) }
        }
    }
    val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
    val rt = Runtime.getRuntime()
    val start = System.nanoTime()
    var nextReport = 10_000L
    var draws = 0L
    var scSum = 0L
    var scMax = 0L
    var last = PcMediaPlayer.Stats(0, 0, 0, 0, 0, 0)
    var lastDisplayCount = 0L
    var lastDisplayNanos = 0L

    while (true) {
        val elapsed = (System.nanoTime() - start) / 1_000_000
        if (elapsed >= secs * 1000L) break
        val t0 = System.nanoTime()
        // Each rendered image is closed at once, because only the time spent rendering is
        // measured.
        scene.render(System.nanoTime()).close()
        val sc = System.nanoTime() - t0
        draws++; scSum += sc; scMax = maxOf(scMax, sc)

        // The next report moves forward by a fixed 10 s, so a late check does not push later
        // reports back.
        if (elapsed >= nextReport) {
            nextReport += 10_000L
            // When no stats are available, the previous snapshot is reused, so every VLC delta on
            // this line prints as zero.
            val st = p.videoStats() ?: last
            val f = p.frames
            val dn = f.displayCount - lastDisplayCount
            // Average delivery time per frame in this window, e.g. 30 frames taking 450 ms in
            // total gives 15.0 ms; it is 0 when no frame arrived.
            val dAvg = if (dn > 0) (f.displayNanos - lastDisplayNanos) / dn / 1e6 else 0.0
            say(
                "%4d ث · فكّ +%d عرض +%d ضاع +%d · تالف +%d انقطاع +%d · قُرئ %.1f م.ب · توقّف %d · وصل %d إطار · تسليم %.1f م.ث (أطول %.0f) · رسم %d مرّة %.1f م.ث (أطول %.0f) · معالج %.0f%% · جافا %d م.ب · محجوزة %d م.ب"
                    .format(
                        elapsed / 1000,
                        st.decoded - last.decoded,
                        st.displayed - last.displayed,
                        st.lost - last.lost,
                        st.corrupted - last.corrupted,
                        st.discontinuities - last.discontinuities,
                        (st.readBytes - last.readBytes) / 1e6,
                        p.stalls,
                        dn,
                        dAvg,
                        f.displayMax / 1e6,
                        draws,
                        (scSum / draws.coerceAtLeast(1L)) / 1e6,
                        scMax / 1e6,
                        os.processCpuLoad * 100,
                        (rt.totalMemory() - rt.freeMemory()) / 1_000_000,
                        os.committedVirtualMemorySize / 1_000_000,
                    )
            )
            last = st
            lastDisplayCount = f.displayCount
            lastDisplayNanos = f.displayNanos
            draws = 0
            scSum = 0; scMax = 0
            f.displayMax = 0
        }
        // ≈ 60 إطاراً/ث تقريباً
        val spent = System.nanoTime() - t0
        // Sleep only for what is left of a 16.67 ms slot; a render that takes longer starts the
        // next loop at once.
        val sleep = 16_666_666L - spent
        if (sleep > 0) Thread.sleep(sleep / 1_000_000, (sleep % 1_000_000).toInt())
    }
    // The player is released and waited for before the scene that draws its frames is closed.
    p.release()
    p.awaitReleased(5000)
    scene.close()
    // Creates the build directory first so that writing the report cannot fail on a missing
    // folder.
    File("build").mkdirs()
    File("build/playback-probe.txt").writeText(report.toString())
    exitProcess(0)
}
