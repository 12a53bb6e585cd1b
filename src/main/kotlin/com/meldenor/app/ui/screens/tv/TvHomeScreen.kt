/*
 * Shows the home screen: a tab bar above a body chosen from the view model's state. Once a feed is
 * loaded, the body lists an optional hero item and then one horizontal row per feed row. Each
 * row's `kind` decides the card size and layout. "continue" rows get progress cards, "top10" rows
 * get ranked posters with wider gaps, and any other kind gets plain posters. The callbacks pass
 * down unchanged. A poster or hero click calls `onOpenTitle` with the item id, and a continue card
 * calls `onPlayContinue` with its episode id and a position in milliseconds.
 */
package com.meldenor.app.ui.screens.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldenor.app.data.api.dto.HomeItemDto
import com.meldenor.app.data.api.dto.HomeRowDto
import com.meldenor.app.ui.components.AppIcon
import com.meldenor.app.ui.components.Logo
import com.meldenor.app.ui.components.PosterCard
import com.meldenor.app.ui.components.PosterImage
import com.meldenor.app.ui.components.PrimaryButton
import com.meldenor.app.ui.components.RowHeader
import com.meldenor.app.ui.components.RowScrollArrows
import com.meldenor.app.ui.components.collectIsHighlightedAsState
import com.meldenor.app.ui.theme.Cairo
import com.meldenor.app.ui.theme.Dimens
import com.meldenor.app.ui.theme.Ink100
import com.meldenor.app.ui.theme.Ink400
import com.meldenor.app.ui.theme.Ink900
import com.meldenor.app.ui.theme.Red500
import com.meldenor.app.ui.theme.White
import com.meldenor.app.ui.viewmodel.HomeViewModel

/**
 * Home: the tab bar, the featured title and the feed's rows. A title opens with [onOpenTitle], a
 * continue-watching card plays at its position with [onPlayContinue], a tab switches with [onSetTab].
 */
@Composable
fun TvHomeScreen(
    onOpenTitle: (Int) -> Unit,
    onPlayContinue: (episodeId: Int, positionMs: Long) -> Unit,
    onSetTab: (TvTab) -> Unit,
    vm: HomeViewModel,
) {
    // Collected as Compose state, so every new state emitted by the view model recomposes this
    // screen.
    val state by vm.state.collectAsState()
    val home = state.home
    Column(Modifier.fillMaxSize().background(Ink900)) {
        TabBar(onSetTab)
        // The order of the branches matters: `home` is tested first, so a reload that sets
        // `loading` while a feed is already shown keeps the feed on screen instead of the spinner.
        // The error body appears only when there is neither data nor loading.
        when {
            home != null -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = Dimens.LargeSectionGap),
                verticalArrangement = Arrangement.spacedBy(Dimens.SectionGap),
            ) {
                // A missing hero adds no item, and the first row moves to the top.
                home.hero?.let { hero -> item(key = "hero") { Hero(hero, onOpenTitle) } }
                // Rows are keyed by `id`, and LazyColumn throws on duplicate keys, so row ids must
                // be unique within a feed.
                items(home.rows, key = { it.id }) { row -> HomeRow(row, onOpenTitle, onPlayContinue) }
            }
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Red500)
            }
            else -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null `state.error` falls back to a fixed message, so this body always shows
                // some text.
                Text(state.error ?: "تعذّر تحميل الصفحة الرئيسية.", color = Ink100, fontSize = 16.sp, fontFamily = Cairo)
                Spacer(Modifier.height(16.dp))
                // Retry calls `vm.load` directly; the new state then reaches this screen through
                // the collected flow.
                PrimaryButton("إعادة المحاولة", vm::load, Modifier.width(220.dp))
            }
        }
    }
}

/** The logo and the tabs (no Downloads on PC), Home being the current one. */
@Composable
private fun TabBar(onSetTab: (TvTab) -> Unit) {
    // Fixed tab order, with Home always passed as the current tab. Clicking it still calls
    // `onSetTab(TvTab.Home)`.
    Row(
        Modifier.fillMaxWidth().height(Dimens.TopBarHeight).padding(horizontal = Dimens.PageHorizontal),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Logo(26.dp)
        Spacer(Modifier.width(24.dp))
        Tab("الرئيسية", "home", true) { onSetTab(TvTab.Home) }
        Tab("بحث", "search", false) { onSetTab(TvTab.Search) }
        Tab("قائمتي", "bookmark", false) { onSetTab(TvTab.Watchlist) }
        Tab("حسابي", "user", false) { onSetTab(TvTab.Account) }
    }
}

/**
 * One tab of the bar. The same interaction source drives both the click handling and `lit`, so the
 * highlight follows this tab's own clickable. With `indication = null` there is no default ripple,
 * and the background fill is the only feedback. Tint rule: a current or lit tab is white and any
 * other tab is `Ink100`. The icon of the current tab is always `Red500`, whatever `lit` is.
 */
@Composable
private fun Tab(label: String, icon: String, current: Boolean, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val lit by interaction.collectIsHighlightedAsState()
    val tint = if (current || lit) White else Ink100
    Row(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (lit) Color(0x26FFFFFF) else Color.Transparent)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(icon, 16.dp, if (current) Red500 else tint)
        Spacer(Modifier.width(6.dp))
        Text(label, color = tint, fontSize = 15.sp, fontWeight = if (current) FontWeight.W800 else FontWeight.W600, fontFamily = Cairo)
    }
}

/** The featured title over its backdrop, with a button to its page. */
@Composable
private fun Hero(hero: HomeItemDto, onOpenTitle: (Int) -> Unit) {
    Box(Modifier.fillMaxWidth().height(Dimens.HeroHomeHeight)) {
        // The backdrop is preferred and the poster is used when there is none. The image key is
        // built from the hero id.
        PosterImage("hero_${hero.id}", Modifier.fillMaxSize(), 0.dp, remoteUrl = hero.backdropUrl ?: hero.posterUrl)
        // Dark behind the text, which stands at the right (the layout is right to left).
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color.Transparent, Color(0xE6000000)))))
        // `BottomStart` resolves to the bottom right in a right-to-left layout.
        // `horizontalGradient` runs along absolute x, so its dark end is also on the right. If the
        // layout direction changed, the text and the dark side would no longer line up.
        Column(
            Modifier.align(Alignment.BottomStart).padding(Dimens.ContentHorizontal).width(520.dp),
        ) {
            Text(hero.titleAr, color = White, fontSize = 34.sp, fontWeight = FontWeight.W900, fontFamily = Cairo, maxLines = 1)
            hero.titleEn?.let { Text(it, color = Ink100, fontSize = 14.sp, fontFamily = Cairo) }
            hero.description?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Ink100, fontSize = 14.sp, fontFamily = Cairo, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(16.dp))
            // Opens the title page with the hero's id; it does not start playback.
            PrimaryButton("مشاهدة", { onOpenTitle(hero.id) }, Modifier.width(200.dp), height = 48.dp, leadingIconName = "play")
        }
    }
}

/** One row of the feed: continue-watching cards, top-10 posters with their rank, or plain posters. */
@Composable
private fun HomeRow(row: HomeRowDto, onOpenTitle: (Int) -> Unit, onPlayContinue: (Int, Long) -> Unit) {
    // Card size comes from the row kind. For example, "top10" gives `PosterTopW × PosterTopH`, and
    // any unrecognised kind falls back to the standard poster size.
    val (w, h) = when (row.kind) {
        "continue" -> Dimens.PosterContinueW to Dimens.PosterContinueH
        "top10" -> Dimens.PosterTopW to Dimens.PosterTopH
        else -> Dimens.PosterStdW to Dimens.PosterStdH
    }
    // The same list state goes to both the LazyRow and `RowScrollArrows`, so the arrows scroll and
    // read this row only.
    val listState = rememberLazyListState()
    val hover = remember { MutableInteractionSource() }
    // True while the pointer is over this row's Box; it is passed to the arrows.
    val hovered by hover.collectIsHoveredAsState()
    Column {
        // The header is inset 16.dp less than the cards' content padding.
        RowHeader(row.title, row.titleEn, Modifier.padding(horizontal = Dimens.PageHorizontal - 16.dp), showAll = false)
        Spacer(Modifier.height(10.dp))
        Box(Modifier.hoverable(hover)) {
            LazyRow(
                state = listState,
                contentPadding = PaddingValues(horizontal = Dimens.PageHorizontal, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(if (row.kind == "top10") 24.dp else 14.dp),
            ) {
                // The key joins the title id and episode id. For example, id 7 with episode 12
                // gives "7_12", and id 7 with no episode gives "7_null". The same title can
                // therefore appear twice with different episodes, but a fully repeated pair would
                // be a duplicate key.
                items(row.items, key = { "${it.id}_${it.episodeId}" }) { item ->
                    if (row.kind == "continue") ContinueCard(item, w, h, onPlayContinue)
                    // PosterCard draws the rank from its left edge over the poster, so the card is laid
                    // out left to right.
                    else CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        PosterCard(
                            "home_${item.id}", w, h,
                            badge = item.badge,
                            rank = item.rank.takeIf { row.kind == "top10" },
                            onClick = { onOpenTitle(item.id) },
                            posterUrl = item.posterUrl,
                            fallbackTitle = item.titleAr,
                        )
                    }
                }
            }
            // The arrow height is the card height plus the row's 10.dp top and 10.dp bottom
            // content padding.
            RowScrollArrows(listState, hovered, h + 20.dp)
        }
    }
}

/** A 16:9 card with the episode, its label and how far it was watched; a click plays on from there. */
@Composable
private fun ContinueCard(item: HomeItemDto, w: Dp, h: Dp, onPlayContinue: (Int, Long) -> Unit) {
    // An item without an episode id renders nothing here, though it still takes a keyed slot and a
    // gap in the row.
    val episodeId = item.episodeId ?: return
    Column(Modifier.width(w)) {
        Box {
            PosterCard(
                "cont_${item.id}", w, h,
                onClick = { onPlayContinue(episodeId, (item.progressSeconds ?: 0) * 1000L) },
                posterUrl = item.backdropUrl ?: item.posterUrl,
                fallbackTitle = item.titleAr,
            )
            val total = item.durationSeconds ?: 0
            // The bar is drawn only when the duration is positive, which also keeps the division
            // below from dividing by zero.
            if (total > 0) {
                // Example: 600 s watched of 2400 s gives 0.25 of the width. Progress beyond the
                // duration is clamped to a full bar.
                val frac = ((item.progressSeconds ?: 0).toFloat() / total).coerceIn(0f, 1f)
                // A full-width `Ink400` track with a `Red500` fill that grows from the start edge.
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(Ink400)) {
                    Box(Modifier.fillMaxWidth(frac).height(4.dp).background(Red500))
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(item.titleAr, color = White, fontSize = 13.sp, fontWeight = FontWeight.W700, fontFamily = Cairo, maxLines = 1)
        item.episodeLabel?.let { Text(it, color = Ink100, fontSize = 12.sp, fontFamily = Cairo, maxLines = 1) }
    }
}
