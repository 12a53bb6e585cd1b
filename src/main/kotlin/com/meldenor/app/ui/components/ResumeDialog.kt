/*
 * Shows a modal that asks whether to resume playback of a title from a saved position or to start
 * it over. ResumeDialog draws a heading, the title, a progress bar when the duration is known, and
 * a status line built with clock(). Its two DialogButtons call onResume and onRestart, and a
 * dismiss request calls onDismiss. A FocusRequester created in ResumeDialog is attached to the
 * primary button and asked for focus once the dialog is composed. DialogButton colours itself from
 * its own interaction source, and clock formats seconds as m:ss or h:mm:ss.
 */
package com.meldenor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.meldenor.app.ui.theme.Cairo
import com.meldenor.app.ui.theme.Ink100
import com.meldenor.app.ui.theme.Ink400
import com.meldenor.app.ui.theme.Ink600
import com.meldenor.app.ui.theme.Ink800
import com.meldenor.app.ui.theme.Red500
import com.meldenor.app.ui.theme.SpaceGrotesk
import com.meldenor.app.ui.theme.White

@Composable
fun ResumeDialog(
    title: String,
    positionSeconds: Int,
    durationSeconds: Int,
    onResume: () -> Unit,
    onRestart: () -> Unit,
    onDismiss: () -> Unit,
) {
    // focus the primary button as soon as it appears
    val requester = remember { FocusRequester() }
    // The Unit key makes this run once per entry into composition; runCatching absorbs the
    // IllegalStateException requestFocus throws if the requester is not yet attached to a composed
    // node.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }

    // The dialog stays up while this composable is in the tree, and neither button calls
    // onDismiss, so the caller has to remove it from onResume and onRestart as well.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Ink800)
                .border(1.dp, Ink600, RoundedCornerShape(20.dp))
                .padding(22.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "تابع من حيث توقفت؟",
                color = White, fontSize = 19.sp, fontWeight = FontWeight.Black, fontFamily = Cairo,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                title,
                color = Ink100, fontSize = 14.sp, fontFamily = Cairo,
                maxLines = 2,
            )
            Spacer(Modifier.height(14.dp))

            // progress bar of where they left off
            if (durationSeconds > 0) {
                // The enclosing check rules out division by zero; e.g. 750 of 3000 seconds gives
                // 0.25, and a position past the end is clamped to a full bar.
                val frac = (positionSeconds.toFloat() / durationSeconds).coerceIn(0f, 1f)
                Box(
                    modifier = Modifier.fillMaxWidth().height(5.dp)
                        .clip(RoundedCornerShape(100)).background(Ink600),
                ) {
                    // The red fill sits inside the grey track at the same height, so its width
                    // fraction shows the progress directly.
                    Box(
                        modifier = Modifier.fillMaxWidth(frac).height(5.dp)
                            .clip(RoundedCornerShape(100)).background(Red500),
                    )
                }
                Spacer(Modifier.height(8.dp))
            }
            // Clamped so a position beyond the duration never yields a negative remainder.
            val remaining = (durationSeconds - positionSeconds).coerceAtLeast(0)
            val info = buildString {
                append("توقفت عند ").append(clock(positionSeconds))
                if (durationSeconds > 0) {
                    append(" من ").append(clock(durationSeconds))
                    // Whole minutes by integer division, shown only above one minute; e.g. 600 of
                    // 3000 seconds leaves 2400, printed as 40.
                    if (remaining > 60) append(" · بقي ").append(remaining / 60).append(" دقيقة")
                }
            }
            Text(info, color = Ink400, fontSize = 12.sp, fontFamily = SpaceGrotesk)

            Spacer(Modifier.height(20.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Equal weights split the row evenly, and this button alone carries the requester
                // focused above.
                DialogButton(
                    label = "متابعة", primary = true,
                    modifier = Modifier.weight(1f).focusRequester(requester),
                    onClick = onResume,
                )
                DialogButton(
                    label = "من البداية", primary = false,
                    modifier = Modifier.weight(1f),
                    onClick = onRestart,
                )
            }
        }
    }
}

@Composable
private fun DialogButton(label: String, primary: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The same source is passed to clickable below, so clicks, focus and hover there feed the
    // highlight state.
    val interaction = remember { MutableInteractionSource() }
    // collectIsHighlightedAsState (Highlight.kt) reports focus while the keyboard is in use and
    // hover otherwise, which drives the white highlight used in place of a ripple.
    val focused by interaction.collectIsHighlightedAsState()
    Box(
        modifier = modifier.height(46.dp).clip(RoundedCornerShape(11.dp))
            .background(if (focused) White else if (primary) Red500 else Ink600)
            .border(if (focused) 2.dp else 1.dp,
                if (focused) White else if (primary) Color.Transparent else Ink400,
                RoundedCornerShape(11.dp))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (focused) Ink800 else White, fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold, fontFamily = Cairo)
    }
}

fun clock(seconds: Int): String {
    // Negative input is treated as zero.
    val s = seconds.coerceAtLeast(0)
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    // For example, 3725 gives h=1, m=2, sec=5 and prints "1:02:05", while 125 prints "2:05" with
    // unpadded minutes.
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}
