/*
 * Runs a self-test and exits when the first argument is --selftest, otherwise opens one
 * undecorated Compose window that starts covering the primary screen. The window state, the
 * fullscreen flag, the saved windowed bounds and the AWT window are remembered in composition and
 * shared through the closures of a single WindowActions, which toggles between covering the
 * monitor and a floating window.
 */
package com.meldenor.pc

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import com.meldenor.app.data.api.ApiClient
import com.meldenor.pc.ui.WindowActions
import kotlinx.coroutines.runBlocking
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.io.File
import kotlin.system.exitProcess

/** D-pad / arrow key → Compose focus direction. */
internal val ARROWS = mapOf(
    Key.DirectionUp to FocusDirection.Up, Key.DirectionDown to FocusDirection.Down,
    Key.DirectionLeft to FocusDirection.Left, Key.DirectionRight to FocusDirection.Right,
)

/** Bounds of the screen the window is on (falls back to the primary). */
private fun monitorBounds(window: java.awt.Window?): Rectangle =
    window?.graphicsConfiguration?.bounds
        ?: GraphicsEnvironment.getLocalGraphicsEnvironment()
            .defaultScreenDevice.defaultConfiguration.bounds

/** Pin [state] to exactly cover monitor [b]. */
private fun cover(state: WindowState, b: Rectangle) {
    // Floating placement makes the window use the position and size set next.
    state.placement = WindowPlacement.Floating
    state.position = WindowPosition(b.x.dp, b.y.dp)
    state.size = DpSize(b.width.dp, b.height.dp)
}

fun main(args: Array<String>) {
    ApiClient.init()

    // Self-test mode: runs selfTest with the directory arguments, then exits.
    if (args.firstOrNull() == "--selftest") {
        // The directory argument defaults to the current directory, and the optional second file
        // is null when absent.
        selfTest(
            File(args.getOrElse(1) { "." }),
            args.getOrNull(2)?.let(::File),
        )
        // Exits after selfTest returns, so no window is created in this mode.
        exitProcess(0)
    }

    // Starts in borderless fullscreen covering the screen.
    val hasTokens = runBlocking { ApiClient.sessionStore().getAccessToken() } != null
    // The token check blocks once before the UI starts, so App gets a fixed startAuthed value.
    application {
        val state = remember {
            WindowState(placement = WindowPlacement.Floating)
                .also { cover(it, monitorBounds(null)) }
        }
        // Starts true to match the covering bounds applied when the state is created.
        var fullscreen by remember { mutableStateOf(true) }
        var restore by remember { mutableStateOf<Pair<WindowPosition, DpSize>?>(null) }
        var awt by remember { mutableStateOf<java.awt.Window?>(null) }

        val actions = remember {
            WindowActions(
                isFullscreen = { fullscreen },
                toggleFullscreen = {
                    if (fullscreen) {
                        // No saved bounds: windowed = 80% of the current screen, centered.
                        val b = monitorBounds(awt)
                        val (pos, size) = restore ?: run {
                            // With no saved bounds, a 1920x1080 screen at 0,0 gives 1536x864 at
                            // (192,108), while a 1280x720 screen clamps to 1024x640 at (128,40).
                            val w = (b.width * 0.8).toInt().coerceAtLeast(1024)
                            val h = (b.height * 0.8).toInt().coerceAtLeast(640)
                            WindowPosition((b.x + (b.width - w) / 2).dp,
                                (b.y + (b.height - h) / 2).dp) to DpSize(w.dp, h.dp)
                        }
                        state.placement = WindowPlacement.Floating
                        state.position = pos; state.size = size
                        fullscreen = false
                    } else {
                        // Saves the windowed bounds so the next switch back to windowed reuses
                        // them instead of the 80% default.
                        restore = state.position to state.size
                        cover(state, monitorBounds(awt))
                        fullscreen = true
                    }
                },
                minimize = { state.isMinimized = true },
                close = ExitApplicationAction(this),
            )
        }

        Window(
            onCloseRequest = ::exitApplication,
            state = state,
            undecorated = true,
            title = "KOVI",
            icon = painterResource("drawable/kovi_icon.png"),
            onPreviewKeyEvent = remember { keyHandler(actions) },
            onKeyEvent = remember { { false } },
        ) {
            // Until this effect runs, awt is null and monitorBounds falls back to the primary
            // screen.
            LaunchedEffect(this.window) { awt = this@Window.window }
            App(startAuthed = hasTokens, windowActions = actions, frame = this)
        }
    }
}
