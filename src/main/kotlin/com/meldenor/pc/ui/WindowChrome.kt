/*
 * Draws custom window chrome for a frameless desktop window: a draggable title strip with the app
 * icon, name and window buttons, plus a reusable invisible cursor. Window behaviour comes from a
 * WindowActions supplied through LocalWindowActions, which both WindowControls and TitleStrip read
 * from the composition. Without a provider, the buttons are not drawn and double-tapping the strip
 * does nothing. TitleStrip always places WindowControls at its right end. Elsewhere the controls
 * appear only in fullscreen. Each ChromeButton tracks its own hover state to pick its fill, border
 * and icon colours.
 */
package com.meldenor.pc.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope

import com.meldenor.app.ui.components.AppIcon
import com.meldenor.app.ui.theme.Ink100
import com.meldenor.app.ui.theme.Ink600
import com.meldenor.app.ui.theme.Red500
import com.meldenor.app.ui.theme.SpaceGrotesk
import com.meldenor.app.ui.theme.White

import java.awt.Point
import java.awt.Toolkit
import java.awt.image.BufferedImage

/**
 * Window actions for the current window; null when none are provided, in
 * which case the window controls render nothing.
 */
val LocalWindowActions = staticCompositionLocalOf<WindowActions?> { null }

/**
 * Minimize / fullscreen / close buttons. Inside the title strip they are
 * always shown; elsewhere only while the window is fullscreen.
 */
@Composable
fun WindowControls(modifier: Modifier = Modifier, inStrip: Boolean = false) {
    // The Elvis return leaves the composable before emitting anything, so no provider means no row
    // at all.
    val actions = LocalWindowActions.current ?: return
    // Outside the strip, the row is skipped unless isFullscreen() reports true.
    if (!inStrip && !actions.isFullscreen()) return
    // Buttons are 28dp inside the strip, whose height is 38dp, and 34dp elsewhere.
    val size = if (inStrip) 28.dp else 34.dp
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        ChromeButton("minimize", danger = false, size, actions.minimize)
        // The icon name follows isFullscreen() at composition time: "shrink" while fullscreen,
        // "expand" otherwise.
        ChromeButton(if (actions.isFullscreen()) "shrink" else "expand", danger = false, size, actions.toggleFullscreen)
        ChromeButton("close", danger = true, size, actions.close)
    }
}

/** Custom (frameless), draggable title strip. */
@Composable
fun FrameWindowScope.TitleStrip() {
    val actions = LocalWindowActions.current
    // Remembered per actions; the pointerInput itself is keyed on Unit.
    val handler = remember(actions) {
        PointerInputEventHandler {
            // The safe call makes a double-tap a no-op when no actions are provided.
            detectTapGestures(onDoubleTap = { actions?.toggleFullscreen() })
        }
    }
    // The tap detector consumes the press, so it sits outside the draggable area, whose own press
    // handler then sees the press first and starts the drag.
    WindowDraggableArea(Modifier.fillMaxWidth().pointerInput(Unit, handler)) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(38.dp)
                .background(Color(0xFF050506))
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The image has no content description, so accessibility services skip it.
            Image(painterResource("drawable/kovi_icon.png"), null, Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            Text("KOVI", color = Ink100, fontSize = 13.sp, fontFamily = SpaceGrotesk, fontWeight = FontWeight.W700)
            // The weighted spacer takes all leftover width, which pushes the controls to the right
            // edge.
            Spacer(Modifier.weight(1f))
            WindowControls(inStrip = true)
        }
    }
}

/**
 * A circular button whose look depends only on hover. Hovering fills it red when danger is true
 * and translucent white otherwise, hides the border, and turns the icon white. The icon is drawn
 * at 44% of the button size, for example 28dp gives about 12.3dp.
 */
@Composable
private fun ChromeButton(icon: String, danger: Boolean, size: Dp, onClick: () -> Unit) {
    // The same interaction source is passed to clickable, which emits the hover interactions that
    // collectIsHoveredAsState reads. Remembering it keeps the hover state across recompositions.
    val ix = remember { MutableInteractionSource() }
    val hovered by ix.collectIsHoveredAsState()
    Box(
        Modifier.size(size).clip(CircleShape)
            .background(
                when {
                    hovered && danger -> Red500
                    hovered -> White.copy(alpha = 0.18f)
                    else -> Color.Transparent
                },
            )
            .border(1.dp, if (hovered) Color.Transparent else Ink600, CircleShape)
            .clickable(ix, null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { AppIcon(icon, size * 0.44f, if (hovered) White else Ink100, strokeWidth = 2.2f) }
}

/**
 * Invisible pointer: a fully transparent 16x16 custom cursor, created lazily
 * on first use.
 */
val InvisiblePointer: PointerIcon by lazy {
    // A freshly created ARGB BufferedImage has every pixel at zero alpha, so the cursor draws
    // nothing. The hotspot sits at the top-left corner, and the lazy delegate asks the AWT toolkit
    // for it only on first access.
    PointerIcon(Toolkit.getDefaultToolkit().createCustomCursor(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), Point(0, 0), "kovi-none"))
}
