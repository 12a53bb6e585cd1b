/*
 * Draws a section header row with a two-line title block at the start and an optional tappable
 * "show all" link at the end. The caller supplies the titles, any extra modifier, whether the link
 * appears and what a tap on it does.
 */
package com.meldenor.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meldenor.app.ui.theme.Cairo
import com.meldenor.app.ui.theme.Ink100
import com.meldenor.app.ui.theme.Ink200
import com.meldenor.app.ui.theme.SpaceGrotesk
import com.meldenor.app.ui.theme.White

@Composable
fun RowHeader(title: String, titleEn: String, modifier: Modifier = Modifier, showAll: Boolean = true, onShowAllClick: (() -> Unit)? = null) {
    // The caller's modifier comes first, so full width and 16dp horizontal padding are added after
    // it. SpaceBetween pushes the titles and the link to opposite edges, and Bottom alignment
    // lines the link up with the lower subtitle line.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                title,
                color = White,
                fontSize = 18.sp,
                fontWeight = FontWeight.W900,
                fontFamily = Cairo
            )
            // The English subtitle is uppercased when drawn, so "Latest News" shows as "LATEST
            // NEWS" whatever case the caller passes.
            Text(
                titleEn.uppercase(),
                color = Ink200,
                fontSize = 10.sp,
                fontWeight = FontWeight.W500,
                fontFamily = SpaceGrotesk
            )
        }
        // When showAll is false, the end of the row stays empty and onShowAllClick is never used.
        if (showAll) {
            // The link is clickable even when onShowAllClick is null; the safe call then turns
            // taps into no-ops.
            Row(
                modifier = Modifier.clickable { onShowAllClick?.invoke() },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "عرض الكل",
                    color = Ink100,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.W600,
                    fontFamily = Cairo
                )
                // The 2dp gap separates the label from the 12dp chevron, which shares the label's
                // Ink100 colour.
                Spacer(Modifier.width(2.dp))
                AppIcon("chevron", 12.dp, Ink100, strokeWidth = 2.5f)
            }
        }
    }
}
