package com.meldenor.pc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldenor.app.data.api.dto.HistoryGroupDto
import com.meldenor.app.data.api.dto.MeResponse
import com.meldenor.app.data.repository.AuthRepository
import com.meldenor.app.data.repository.UserRepository
import com.meldenor.app.ui.components.ButtonVariant
import com.meldenor.app.ui.components.PosterCard
import com.meldenor.app.ui.components.PrimaryButton
import com.meldenor.app.ui.components.clock
import com.meldenor.app.ui.theme.Cairo
import com.meldenor.app.ui.theme.Dimens
import com.meldenor.app.ui.theme.Green
import com.meldenor.app.ui.theme.Ink100
import com.meldenor.app.ui.theme.Ink900
import com.meldenor.app.ui.theme.Red300
import com.meldenor.app.ui.theme.White
import com.meldenor.app.ui.viewmodel.PlayerViewModel
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The account: who is signed in and the subscription, the watch history (play on with
 * [onPlayContinue], or open the title with [onOpenTitle]), and signing out.
 */
@Composable
fun PcAccountScreen(
    onBack: () -> Unit,
    onSignedOut: () -> Unit,
    onOpenTitle: (Int) -> Unit,
    onPlayContinue: (episodeId: Int, positionMs: Long) -> Unit,
) {
    var me by remember { mutableStateOf<MeResponse?>(null) }
    var history by remember { mutableStateOf<List<HistoryGroupDto>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val saved by PlayerViewModel.savedOnExit.collectAsState()
    // Runs on first entry and again on every new savedOnExit value, so account and history reload
    // after the player reports a save.
    LaunchedEffect(saved) {
        val users = UserRepository()
        // A failed me() shows its message. A failed history() is dropped and the previous list
        // stays, which is empty on first load.
        users.me().onSuccess { me = it }.onFailure { error = it.message }
        users.history().onSuccess { history = it }
    }
    LazyColumn(
        Modifier.fillMaxSize().background(Ink900),
        contentPadding = PaddingValues(horizontal = Dimens.PageHorizontal, vertical = 26.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { PageTitle("حسابي", onBack) }
        item {
            Column {
                // No user details are drawn until me() succeeds, but the error text below still
                // shows.
                me?.let { m ->
                    Text(m.user.name ?: "", color = White, fontSize = 20.sp, fontWeight = FontWeight.W800, fontFamily = Cairo)
                    m.user.email?.let { Text(it, color = Ink100, fontSize = 14.sp, fontFamily = Cairo) }
                    val sub = m.subscription
                    Text(
                        if (sub?.active == true) "الاشتراك فعّال" + (sub.plan?.let { " — " + planName(it) } ?: "") +
                            // The date is isolated left to right so its digits keep their order.
                            (sub.expiresAt?.let { " حتى \u2066$it\u2069" } ?: "")
                        else "لا يوجد اشتراك فعّال",
                        color = if (sub?.active == true) Green else Red300, fontSize = 14.sp, fontFamily = Cairo,
                    )
                }
                error?.let { Text(it, color = Red300, fontSize = 14.sp, fontFamily = Cairo) }
                Spacer(Modifier.height(12.dp))
                PrimaryButton(
                    "تسجيل الخروج", { scope.launch { signOut(onSignedOut) } }, Modifier.width(220.dp),
                    variant = ButtonVariant.Ghost, height = 44.dp, leadingIconName = "logout",
                )
                Spacer(Modifier.height(12.dp))
                Text("سجل المشاهدة", color = White, fontSize = 18.sp, fontWeight = FontWeight.W900, fontFamily = Cairo)
                if (history.isEmpty()) Text("لم تشاهد شيئاً بعد.", color = Ink100, fontSize = 14.sp, fontFamily = Cairo)
            }
        }
        // Keyed by seriesId, so a series must appear only once in history, because LazyColumn
        // rejects duplicate keys.
        items(history, key = { it.seriesId }) { g -> HistoryRow(g, onOpenTitle, onPlayContinue) }
    }
}

/** One watched title: its poster opens it, "متابعة" plays its latest episode from where it stopped. */
@Composable
private fun HistoryRow(g: HistoryGroupDto, onOpenTitle: (Int) -> Unit, onPlayContinue: (Int, Long) -> Unit) {
    // The first item is taken as the latest episode. An empty group shows only the title and the
    // open buttons.
    val last = g.items.firstOrNull()
    Row(verticalAlignment = Alignment.CenterVertically) {
        PosterCard("hist_${g.seriesId}", 90.dp, 128.dp, onClick = { onOpenTitle(g.seriesId) }, posterUrl = g.posterUrl, fallbackTitle = g.seriesTitle)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(g.seriesTitle, color = White, fontSize = 16.sp, fontWeight = FontWeight.W800, fontFamily = Cairo)
            last?.let {
                // A season number of zero or less shows the episode's Arabic title instead of
                // season and episode numbers.
                val where = if (it.seasonNumber > 0) "الموسم ${it.seasonNumber} · الحلقة ${it.episodeNumber}" else it.titleAr
                val done = if (it.completed) "شوهدت كاملة" else "توقفت عند ${clock(it.progressSeconds)}"
                Text("$where — $done", color = Ink100, fontSize = 13.sp, fontFamily = Cairo)
            }
        }
        if (last != null && !last.completed) {
            // Progress is in seconds and the player takes milliseconds, so 754 s becomes 754000
            // ms.
            PrimaryButton("متابعة", { onPlayContinue(last.episodeId, last.progressSeconds * 1000L) }, Modifier.width(140.dp), height = 40.dp, fontSize = 14, leadingIconName = "play")
            Spacer(Modifier.width(10.dp))
        }
        PrimaryButton("صفحة العمل", { onOpenTitle(g.seriesId) }, Modifier.width(140.dp), variant = ButtonVariant.Secondary, height = 40.dp, fontSize = 14)
    }
}

/**
 * Unknown plan codes are shown as they come.
 */
private fun planName(plan: String) = when (plan) { "monthly" -> "شهري"; "yearly" -> "سنوي"; else -> plan }

/**
 * Leave the account page first, then end the session: PcApp takes a session that disappears
 * while another page shows for a sign-in elsewhere. The sign-out outlives the page it started on.
 */
internal suspend fun signOut(onSignedOut: () -> Unit, auth: AuthRepository = AuthRepository()) {
    // Navigation comes before logout, so when the token clears, PcApp's watcher already sees Login
    // as current and sets no signed-out notice.
    onSignedOut()
    // The button's scope belongs to this page and is cancelled once navigation leaves it. Without
    // NonCancellable, that cancellation would abort the logout.
    withContext(NonCancellable) { auth.logout() }
}
