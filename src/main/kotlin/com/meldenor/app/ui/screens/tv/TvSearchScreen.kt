/*
 * Builds the TV search screen. The screen's text field sends each edit to SearchViewModel, and the
 * screen redraws from the view model's state flow. That state decides four things: whether
 * understood-query chips appear, which status line shows, and whether the body is a spinner, a
 * hint or a poster grid. The search box, the result tiles and the plain buttons each keep their
 * own MutableInteractionSource. Focus on that source drives their border, scale and colour
 * changes, because these controls draw no Material ripple.
 */
package com.meldenor.app.ui.screens.tv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldenor.app.data.api.dto.SearchResultDto
import com.meldenor.app.ui.components.AppIcon
import com.meldenor.app.ui.components.collectIsHighlightedAsState
import com.meldenor.app.ui.components.PosterImage
import com.meldenor.app.ui.theme.Cairo
import com.meldenor.app.ui.theme.Dimens
import com.meldenor.app.ui.theme.Gold
import com.meldenor.app.ui.theme.Ink100
import com.meldenor.app.ui.theme.Ink400
import com.meldenor.app.ui.theme.Ink600
import com.meldenor.app.ui.theme.Ink800
import com.meldenor.app.ui.theme.Red500
import com.meldenor.app.ui.theme.SpaceGrotesk
import com.meldenor.app.ui.theme.White
import com.meldenor.app.ui.viewmodel.SearchViewModel

@Composable
fun TvSearchScreen(
    onItemClick: (Int) -> Unit,
    onBack: () -> Unit,
    vm: SearchViewModel = viewModel(),
) {
    // Recomposes on every state emission. The fields read below are query, understood, loading,
    // results, browse, relaxed and suggestion, and the branches further down depend on the order
    // in which they are tested.
    val state by vm.state.collectAsState()
    // Remembered so the same requester survives recomposition. It is attached to the search box
    // below and asked for focus once by the effect that follows.
    val focusRequester = remember { FocusRequester() }

    // Auto-focus the search box on open.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // The screen is a fixed vertical stack: header row, optional chips, status text, then a body
    // that fills whatever height remains.
    Column(
        Modifier
            .fillMaxSize()
            .background(Ink800)
            .padding(horizontal = 56.dp, vertical = 26.dp),
    ) {
        // ── search box + back ─────────────────────────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "بحث",
                color = White,
                fontSize = 26.sp,
                fontWeight = FontWeight.W900,
                fontFamily = Cairo,
            )
            Spacer(Modifier.width(20.dp))
            // The field is controlled. Each keystroke goes to vm.onQueryChange, and the text shown
            // is whatever state.query comes back as. weight(1f) gives the box all the row width
            // left over after the label and the back button.
            TvSearchBox(
                value = state.query,
                onValueChange = vm::onQueryChange,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester),
            )
            Spacer(Modifier.width(14.dp))
            // The "back" string is an icon name passed to AppIcon, not a label.
            TvPlainButton("رجوع", "back", onBack)
        }

        // ── understood-query chips ─────────────────────────────────────────────
        val chips = state.understood?.chips().orEmpty()
        // chips is empty both when understood is null and when chips() yields nothing. The spacer
        // sits inside this check, so no gap is left when there are no chips.
        if (chips.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("يبحث في:", color = Ink400, fontSize = 13.sp, fontFamily = Cairo)
                for (chip in chips) {
                    // RoundedCornerShape(100) is a percentage, so every chip becomes a full pill
                    // whatever its text width.
                    Text(
                        chip,
                        color = White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.W700,
                        fontFamily = Cairo,
                        modifier = Modifier
                            .clip(RoundedCornerShape(100))
                            .background(Red500.copy(alpha = 0.25f))
                            .border(1.dp, Red500.copy(alpha = 0.5f), RoundedCornerShape(100))
                            .padding(horizontal = 12.dp, vertical = 3.dp),
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // ── status line ────────────────────────────────────────────────────────
        val status = when {
            // Branches are tried in order. If loading is true but 5 old results are present, this
            // branch is skipped; with browse and relaxed both false, the line shows the count 5.
            // It reads empty only when nothing applies.
            state.loading && state.results.isEmpty() -> "جارٍ البحث…"
            state.browse -> "الأعلى تقييماً في KOVI"
            state.relaxed -> "لم نجد تطابقاً كاملاً — هذه الأقرب"
            state.results.isNotEmpty() -> "${state.results.size} نتيجة"
            else -> ""
        }
        Text(status, color = Ink400, fontSize = 13.sp, fontFamily = Cairo)
        Spacer(Modifier.height(10.dp))

        // ── results / empty / loading ──────────────────────────────────────────
        when {
            // The spinner replaces the body only when no results exist yet. During a reload with
            // results already present, the grid stays on screen.
            state.loading && state.results.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Red500)
                }
            }
            // Reached only when results are empty and loading is false, because the previous
            // branch catches the loading case. A blank query shows the typing prompt, and any
            // other query is echoed back as a no-results message.
            state.results.isEmpty() -> {
                // The empty-query hint, "did you mean", or the no-results state.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    Column {
                        Text(
                            if (state.query.isBlank()) "اكتب للبحث" else "لا نتائج لـ «${state.query}»",
                            color = White,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.W800,
                            fontFamily = Cairo,
                        )
                        // The suggestion row appears only in this empty state. Tapping it submits
                        // the suggested text as a new search.
                        state.suggestion?.let { s ->
                            Spacer(Modifier.height(12.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "هل تقصد ",
                                    color = Ink100,
                                    fontSize = 16.sp,
                                    fontFamily = Cairo,
                                )
                                // Re-search the suggested title.
                                TvPlainButton("«$s»", "search") { vm.submit(s) }
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        Text(
                            "جرّب اسم الممثل، أو نوعاً وسنة — «أفلام رعب 2016» — أو الاسم بالإنجليزية." +
                                " الأخطاء الإملائية والهمزات لا تهم.",
                            color = Ink100,
                            fontSize = 15.sp,
                            fontFamily = Cairo,
                            lineHeight = 26.sp,
                        )
                    }
                }
            }
            else -> {
                // Adaptive cells fit as many columns as the width allows, each at least 14dp wider
                // than a poster. That extra width leaves room for the focused tile's 1.08 scale.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = Dimens.PosterStdW + 14.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 28.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Result ids are used as lazy keys, so every id in the list must be unique;
                    // Compose lazy grids reject duplicate keys.
                    items(state.results, key = { it.id }) { r ->
                        TvResultCard(r, onClick = { onItemClick(r.id) })
                    }
                }
            }
        }
    }
}

/** The search input — a rounded field that gets a red border on focus. */
@Composable
private fun TvSearchBox(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This one interaction source is given to the BasicTextField, so the field's focus drives both
    // the border and the icon tint.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Row(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Ink600)
            .border(
                if (focused) 2.dp else 1.dp,
                if (focused) Red500 else Ink400,
                RoundedCornerShape(12.dp),
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon("search", 18.dp, if (focused) Red500 else Ink100, 2f)
        Spacer(Modifier.width(10.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The placeholder is drawn under the text field in the same start-aligned Box. It is
            // shown only while value is empty, so it disappears on the first character.
            if (value.isEmpty()) {
                Text(
                    "اسم الفيلم أو المسلسل، ممثل، نوع، سنة…",
                    color = Ink400,
                    fontSize = 16.sp,
                    fontFamily = Cairo,
                )
            }
            // singleLine stops the field from growing taller or taking newlines.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                interactionSource = interaction,
                cursorBrush = SolidColor(Red500),
                textStyle = TextStyle(color = White, fontSize = 16.sp, fontFamily = Cairo),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * One result tile for the TV grid: poster, kind tag, title, year and rating. Scales up
 * with a white ring on focus.
 */
@Composable
private fun TvResultCard(
    r: SearchResultDto,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    // Reads from the same interaction source that the clickable below is given, so the highlight
    // follows this tile's own focus state.
    val focused by interaction.collectIsHighlightedAsState()
    // Eases from 1 to 1.08 over 150ms whenever focus arrives or leaves, rather than jumping.
    val lift by animateFloatAsState(
        targetValue = if (focused) 1.08f else 1f,
        animationSpec = tween(150),
        label = "tv_result",
    )
    Column(Modifier.width(Dimens.PosterStdW), horizontalAlignment = Alignment.CenterHorizontally) {
        // graphicsLayer comes first in the chain, so the clip, the white ring and the click area
        // all scale together. Layout size stays at PosterStdW by PosterStdH, so neighbouring tiles
        // never shift; the enlarged tile spills into the grid spacing instead.
        Box(
            Modifier
                .size(Dimens.PosterStdW, Dimens.PosterStdH)
                .graphicsLayer {
                    scaleX = lift
                    scaleY = lift
                }
                .clip(RoundedCornerShape(10.dp))
                .then(if (focused) Modifier.border(3.dp, White, RoundedCornerShape(10.dp)) else Modifier)
                .clickable(interactionSource = interaction, indication = null, onClick = onClick),
            contentAlignment = Alignment.TopStart,
        ) {
            PosterImage(
                "synthetic_${r.id}",
                Modifier.fillMaxSize(),
                cornerRadius = 10.dp,
                hot = false,
                remoteUrl = r.posterUrl,
                titleAr = r.titleAr,
            )
            // Kind tag (movie/tv) at the top-end.
            val kind = when (r.type) { "movie" -> "فيلم"; "tv" -> "مسلسل"; else -> null }
            // Types other than movie and tv get no tag, rather than a default label.
            if (kind != null) {
                Text(
                    kind,
                    color = White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.W700,
                    fontFamily = Cairo,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color(0x99000000))
                        .padding(horizontal = 7.dp, vertical = 1.dp),
                )
            }
        }
        Spacer(Modifier.height(7.dp))
        // The title is capped to one line with an ellipsis, so every tile keeps the same height in
        // the grid row.
        Text(
            r.titleAr,
            color = if (focused) White else Ink100,
            fontSize = 13.sp,
            fontWeight = if (focused) FontWeight.W800 else FontWeight.W600,
            fontFamily = Cairo,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each of year and rating can be null independently. A missing one drops its text and
            // its trailing spacer; with both missing, the row is empty.
            r.year?.let {
                Text(it.toString(), color = Ink400, fontSize = 11.sp, fontFamily = SpaceGrotesk)
                Spacer(Modifier.width(6.dp))
            }
            r.rating?.let {
                AppIcon("star", 10.dp, Gold)
                Spacer(Modifier.width(3.dp))
                // The rating is shown with one decimal place, so 7.86 appears as 7.9 and 8 appears
                // as 8.0.
                Text(String.format("%.1f", it), color = Ink400, fontSize = 11.sp, fontFamily = SpaceGrotesk)
            }
        }
    }
}

/** TV-safe secondary action — white ring focus, no Material ripple. */
@Composable
private fun TvPlainButton(
    label: String,
    icon: String,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsHighlightedAsState()
    // Colours invert on focus: the icon and label turn dark on a solid white fill, and are white
    // on a faint translucent fill otherwise.
    val tint = if (focused) Ink800 else White
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (focused) White else Color(0x26FFFFFF))
            .border(if (focused) 2.dp else 1.dp, if (focused) White else Color(0x33FFFFFF), RoundedCornerShape(10.dp))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(icon, 14.dp, tint, 2f)
        Spacer(Modifier.width(7.dp))
        Text(label, color = tint, fontSize = 14.sp, fontWeight = FontWeight.W800, fontFamily = Cairo, maxLines = 1)
    }
}
