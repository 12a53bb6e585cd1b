package com.meldenor.pc.dev

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import com.meldenor.app.data.api.ApiClient
import com.meldenor.app.data.api.dto.AppVersionResponse
import com.meldenor.app.data.api.dto.EpisodeDetailResponse
import com.meldenor.app.data.api.dto.StreamQualityDto
import com.meldenor.app.data.repository.SessionNotice
import com.meldenor.app.ui.viewmodel.PlayerSource
import com.meldenor.pc.player.PcPlayerScreen
import com.meldenor.pc.ui.LocalWindowActions
import com.meldenor.pc.ui.PcApp
import com.meldenor.pc.ui.PcScaffold
import com.meldenor.pc.ui.Screen
import com.meldenor.pc.ui.UpdateScreen
import com.meldenor.pc.ui.WindowActions
import java.io.File
import kotlin.system.exitProcess
import org.jetbrains.skia.EncodedImageFormat

/**
 * Reports a fullscreen window, so screens that check it show their fullscreen state.
 */
private val fakeWindow = WindowActions(
    isFullscreen = { true },
    toggleFullscreen = {},
    minimize = {},
    close = {},
)

/**
 * Renders [content] off screen and writes the last frame to [out] as PNG. With the defaults (3
 * frames, no actions), frames are drawn at 0 and 500ms, and the written one at 1s of scene time.
 */
fun renderToPng(
    out: File,
    width: Int = 1600,
    height: Int = 900,
    frames: Int = 3,
    waitMs: Long = 0,
    actions: List<(ImageComposeScene) -> Unit> = emptyList(),
    density: Float = 1f,
    content: @Composable () -> Unit,
) {
    // The scene renders frames-1 warm-up frames, then eight frames per action, then one final
    // frame that is written out. With frames ≤ 1 there are no warm-up frames.
    val scene = ImageComposeScene(width = width, height = height, density = Density(density), content = content)
    var nanos = 0L
    // Frames start at t=0 and advance 500ms each; waitMs is real time slept after every frame.
    repeat(frames - 1) {
        scene.render(nanos)
        if (waitMs > 0) Thread.sleep(waitMs)
        nanos += 500_000_000L
    }
    // Every action is followed by eight 120ms frames.
    actions.forEach { action ->
        action(scene)
        // Each action adds 960ms of scene time and about 960ms of real sleep, whatever waitMs is.
        repeat(8) {
            scene.render(nanos)
            Thread.sleep(120)
            nanos += 120_000_000L
        }
    }
    // The written frame uses the time after the last advance, so frames = 6 with no actions writes
    // the frame at 2.5s.
    val img = scene.render(nanos)
    // An existing directory is fine here; the result of mkdirs is ignored.
    out.parentFile.mkdirs()
    // A null result from encodeToData throws here, so no empty file is written.
    out.writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    // The scene is closed only after the file has been written.
    scene.close()
    println("✓ ${out.name}")
}

/**
 * Renders the whole app opened on [screen] into [out], 1920×1080 by default, inside the fullscreen
 * window stub.
 */
fun renderScreen(out: File, screen: Screen, width: Int = 1920, height: Int = 1080, waitMs: Long = 1500) {
    // The 5 warm-up frames end at 2.5s of scene time. With the default waitMs they sleep about
    // 7.5s in real time.
    renderToPng(out, width, height, frames = 6, waitMs = waitMs) {
        CompositionLocalProvider(LocalWindowActions provides fakeWindow) { screenContent(screen)() }
    }
}

/** Renders the player for the episode URLs listed in build/probe-urls.txt, with the pointer at [pointer]. */
private fun renderPlayer(out: File, pointer: Offset, click: Boolean = false) {
    // The file must hold at least one non-blank line, or lines[0] throws. A second line becomes
    // a 360p quality under the first line's 720p, and further lines are ignored.
    val lines = File("build/probe-urls.txt").readLines().filter { it.isNotBlank() }
    val ep = EpisodeDetailResponse(
        id = 2, seriesId = 1,
        titleAr = "حين يبدأ العدّ التنازلي",
        seriesTitle = "الدكتورة إكس: عصر المافيا البيضاء",
        videoUrl = lines[0],
        qualities = lines.take(2).mapIndexed { i, u -> StreamQualityDto(height = if (i == 0) 720 else 360, url = u) },
        seasonId = 1, seasonNumber = 1, episodeNumber = 1,
    )
    val source = FakeSource(ep)
    // Pointer enters from 40px to the left, then rests on the target.
    val move = { scene: ImageComposeScene ->
        scene.sendPointerEvent(
            PointerEventType.Move,
            Offset(pointer.x - 40f, pointer.y),
        )
        scene.sendPointerEvent(PointerEventType.Move, pointer)
    }
    // Primary-button click at the target.
    val press = { scene: ImageComposeScene ->
        scene.sendPointerEvent(
            PointerEventType.Press, pointer,
            buttons = PointerButtons(isPrimaryPressed = true),
            button = PointerButton.Primary,
        )
        scene.sendPointerEvent(
            PointerEventType.Release, pointer,
            button = PointerButton.Primary,
        )
    }
    // With a click, the actions are move, press, move, so 24 action frames follow. That adds 24 ×
    // 120ms, about 2.9s of scene time and about 2.9s of sleep.
    val actions = if (click) listOf(move, press, move) else listOf(move)
    // The 15 warm-up frames reach 7.5s of scene time (15 × 500ms) and sleep 13.5s in real time
    // before the pointer actions start.
    renderToPng(out, 1920, 1080, frames = 16, waitMs = 900, actions = actions) {
        CompositionLocalProvider(LocalWindowActions provides fakeWindow) { playerContent(source)() }
    }
}

/**
 * No args          → login, home and search screens → build/shots/
 * <dir>            → same, chosen dir
 * <dir> 05         → player with the pointer at 1150,948
 * <dir> 06         → player clicked at kovi.shot.x / kovi.shot.y
 * <dir> update     → forced and optional update dialogs
 * <dir> notice     → login screen with a session notice
 * <dir> <filter>   → only shots whose name contains the filter
 */
fun main(args: Array<String>) {
    // Runs before every mode, including the player modes that exit early.
    ApiClient.init()
    when {
        // These prefix checks run before the exact "update" and "notice" checks, so any second
        // argument starting with "05" or "06" selects the player. args[0] always exists here
        // because args[1] does.
        args.getOrNull(1)?.startsWith("05") == true -> {
            // A hover with no click, at a point inside the 1920×1080 frame that renderPlayer uses.
            renderPlayer(File(args[0], "05-player.png"), Offset(1150f, 948f))
            exitProcess(0)
        }
        args.getOrNull(1)?.startsWith("06") == true -> {
            // Pointer position comes from kovi.shot.x / kovi.shot.y.
            val target = File(args[0], "06-player-menu.png")
            // A value that is not a number throws NumberFormatException instead of falling back to
            // the default.
            val px = System.getProperty("kovi.shot.x", "1772").toFloat()
            // Both coordinates are scene pixels of the 1920×1080 player frame.
            val py = System.getProperty("kovi.shot.y", "1013").toFloat()
            renderPlayer(target, Offset(px, py), click = true)
            exitProcess(0)
        }
    }
    // With no arguments, filter is null and every screen is rendered into this directory.
    val outDir = File(args.firstOrNull() ?: "build/shots")
    // "update" mode renders both dialog states; otherwise full screens.
    if (args.getOrNull(1) == "update") {
        // The same release object is used for both dialogs; only the forced flag differs between
        // the two images.
        val release = AppVersionResponse(1004, 1004, "1.0.4", "/app/kovi-pc-1.0.4.exe", null, true, true)
        // The forced dialog comes first, so 08 is the forced dialog and 09 the optional one.
        listOf("08-update-forced" to true, "09-update-offer" to false).forEach { (name, forced) ->
            val out = File(outDir, "$name.png")
            // frames = 4 gives three warm-up frames with no sleep and writes the frame at 1.5s of
            // scene time.
            renderToPng(out, 1920, 1080, frames = 4) {
                CompositionLocalProvider(LocalWindowActions provides fakeWindow) { UpdateScreen(release, forced) {} }
            }
        }
        // Exiting here stops "update" from reaching the filter loop below, where it would match no
        // shot name.
        exitProcess(0)
    }
    if (args.getOrNull(1) == "notice") {
        // The notice is set before the scene is built, so the login screen has it from the start.
        SessionNotice.message.value = SessionNotice.SUBSCRIPTION_REQUIRED
        renderScreen(File(outDir, "07-login-notice.png"), Screen.Login)
        exitProcess(0)
    }
    // The detail screen is added only when kovi.shot.detail holds an episode id.
    val all = linkedMapOf<String, Screen>(
        "01-login" to Screen.Login,
        "02-home" to Screen.Home,
        "03-search" to Screen.Search,
    ).also { m ->
        System.getProperty("kovi.shot.detail")?.toIntOrNull()?.let { m["04-detail"] = Screen.Detail(it) }
    }

    // A second arg keeps only the shots whose name contains it.
    val filter = args.getOrNull(1)
    // linkedMapOf keeps insertion order, so the shots render as 01, 02, 03, then 04.
    for ((name, screen) in all) {
        // Matching is by substring, so a filter such as "0" keeps every shot. A filter that
        // matches nothing writes no files.
        if (filter != null && !name.contains(filter)) continue
        renderScreen(File(outDir, "$name.png"), screen)
    }
    // exitProcess ends the JVM whatever threads are still running.
    exitProcess(0)
}

/** The whole app opened on [screen], signed in unless it is the login screen. */
fun screenContent(screen: Screen): @Composable () -> Unit =
    { PcApp(startSignedIn = screen != Screen.Login, initial = screen) }

/** The player screen alone, fed by [source]. */
fun playerContent(source: PlayerSource): @Composable () -> Unit =
    { PcScaffold { PcPlayerScreen(source, 0L, onBack = {}, onAdvance = { _, _ -> }) } }
