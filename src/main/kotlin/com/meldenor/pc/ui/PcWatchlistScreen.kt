package com.meldenor.pc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldenor.app.data.api.dto.WatchlistItemDto
import com.meldenor.app.data.repository.UserRepository
import com.meldenor.app.ui.components.ButtonVariant
import com.meldenor.app.ui.components.PosterCard
import com.meldenor.app.ui.components.PrimaryButton
import com.meldenor.app.ui.theme.Cairo
import com.meldenor.app.ui.theme.Dimens
import com.meldenor.app.ui.theme.Ink100
import com.meldenor.app.ui.theme.Ink900
import com.meldenor.app.ui.theme.Red500
import com.meldenor.app.ui.theme.White

/** My List: the account's saved titles as a grid; a title opens with [onOpenTitle]. */
@Composable
fun PcWatchlistScreen(onOpenTitle: (Int) -> Unit, onBack: () -> Unit) {
    // null while loading; a failure keeps its message.
    var items by remember { mutableStateOf<List<WatchlistItemDto>?>(null) }
    // Neither state is reset here, so a load that succeeds leaves error null and a load that fails
    // leaves items null.
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the load runs once each time the screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) {
        UserRepository().watchlist().onSuccess { items = it }.onFailure { error = it.message }
    }
    Column(Modifier.fillMaxSize().background(Ink900).padding(horizontal = Dimens.PageHorizontal, vertical = 26.dp)) {
        PageTitle("قائمتي", onBack)
        Spacer(Modifier.height(20.dp))
        // The delegated state is copied into a local so the null checks below can smart-cast it.
        val list = items
        when {
            list == null && error == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Red500)
            }
            // Both states null is caught above, so a null list here means error is set. An empty
            // list from a successful load shows the empty-list text.
            list.isNullOrEmpty() -> Text(
                error ?: "قائمتك فارغة. أضف إليها من صفحة أي فيلم أو مسلسل.",
                color = Ink100, fontSize = 16.sp, fontFamily = Cairo,
            )
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(Dimens.PosterStdW + 14.dp),
                contentPadding = PaddingValues(bottom = 28.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Lazy grid keys must be unique, so two entries with the same seriesId would
                // throw.
                items(list, key = { it.seriesId }) { w ->
                    Column(Modifier.width(Dimens.PosterStdW)) {
                        // The card id carries the series id, so every poster on this page gets a
                        // distinct id.
                        PosterCard(
                            "list_${w.seriesId}", Dimens.PosterStdW, Dimens.PosterStdH,
                            onClick = { onOpenTitle(w.seriesId) }, posterUrl = w.posterUrl, fallbackTitle = w.titleAr,
                        )
                        Spacer(Modifier.height(7.dp))
                        // Long titles are cut to one line under the poster.
                        Text(w.titleAr, color = White, fontSize = 13.sp, fontWeight = FontWeight.W600, fontFamily = Cairo, maxLines = 1)
                        // An entry with no year gets no year line.
                        w.year?.let { Text(it.toString(), color = Ink100, fontSize = 11.sp, fontFamily = Cairo) }
                    }
                }
            }
        }
    }
}

/** A page's title with a back button, for the pages without the home tab bar. */
@Composable
internal fun PageTitle(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weighted title takes whatever width the fixed 120dp back button leaves.
        Text(title, color = White, fontSize = 26.sp, fontWeight = FontWeight.W900, fontFamily = Cairo, modifier = Modifier.weight(1f))
        PrimaryButton("رجوع", onBack, Modifier.width(120.dp), variant = ButtonVariant.Secondary, height = 40.dp, fontSize = 14, leadingIconName = "back")
    }
}
