package com.meldenor.pc.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldenor.app.data.api.ApiClient
import com.meldenor.app.data.repository.SessionNotice
import com.meldenor.app.ui.screens.tv.TvDetailScreen
import com.meldenor.app.ui.screens.tv.TvHomeScreen
import com.meldenor.app.ui.screens.tv.TvLoginScreen
import com.meldenor.app.ui.screens.tv.TvSearchScreen
import com.meldenor.app.ui.screens.tv.TvTab
import com.meldenor.app.ui.theme.TopCinemaTheme
import com.meldenor.app.ui.viewmodel.DetailViewModel
import com.meldenor.app.ui.viewmodel.GenericVmFactory
import com.meldenor.app.ui.viewmodel.HomeViewModel
import com.meldenor.app.ui.viewmodel.PlayerViewModel
import com.meldenor.pc.player.PcPlayerScreen
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * PC root. Opens on [initial] when given, otherwise on Home or Login depending on
 * [startSignedIn]. The title bar is drawn above the navigated screens.
 */
// Canvas size the layout is designed for.
private const val DESIGN_WIDTH = 1366f
private const val DESIGN_HEIGHT = 768f

@Composable
fun PcApp(
    startSignedIn: Boolean,
    // Screen to open on instead of the default start screen.
    initial: Screen? = null,
    // Title bar drawn above the screen content.
    titleBar: @Composable () -> Unit = {},
) {
    // Start screen: the requested one if any, else Home or Login.
    val nav = remember {
        // This is evaluated once, because it sits inside remember. Later changes to initial or
        // startSignedIn do not move the navigator.
        val start = initial ?: (if (startSignedIn) Screen.Home else Screen.Login)
        Navigator(start)
    }
    // Hand the shell a back action and a focus mover bound to the current
    // navigator and focus manager on every recomposition.
    val focusManager = LocalFocusManager.current
    // SideEffect runs after every successful composition, so the shell always holds lambdas bound
    // to the current nav and focus manager.
    SideEffect {
        PcShell.back = { nav.pop() }
        PcShell.moveFocus = { focusManager.moveFocus(it) }
    }
    // App-level logout detector: reacts to later token changes (the initial value
    // is skipped) and sends the user back to the login screen.
    LaunchedEffect(Unit) {
        // drop(1) skips the value the flow already holds at collection start. Without it,
        // launching signed out on any screen other than Login would show the signed-out notice and
        // reset straight away.
        ApiClient.sessionStore().tokenFlow.drop(1).collect { token ->
            if (token == null && nav.current.screen != Screen.Login) {
                // A notice the server gave (e.g. the subscription ended) stands.
                SessionNotice.message.compareAndSet(null, "تم تسجيل الخروج لأنك دخلت من مكان آخر")
                nav.resetTo(Screen.Login)
            }
        }
    }

    // Keep the client clock in step with the server whenever the session changes:
    // signed in, rebase through the auth API; signed out, from the server time.
    LaunchedEffect(Unit) {
        ApiClient.sessionStore().tokenFlow
            .distinctUntilChanged()
            .collect { token ->
                launch {
                    if (token != null) {
                        // Each token change runs in its own child coroutine, so a slow rebase call
                        // never holds up collection of the next token value. A failed call is
                        // swallowed by runCatching and leaves the clock offset as it was.
                        runCatching { ApiClient.authApi().rebase() }
                            .onSuccess { r ->
                                ApiClient.Clock
                                    .rebase(r.iat * 1000 - System.currentTimeMillis())
                            }
                    } else {
                        runCatching { ApiClient.streamApi().serverTime() }
                            .onSuccess { t ->
                                ApiClient.Clock
                                    .rebase(t.epochMillis - System.currentTimeMillis())
                            }
                    }
                }
            }
    }

    CompositionLocalProvider(LocalNavigator provides nav) {
        PcScaffold {
            Column(Modifier.fillMaxSize()) {
                titleBar()
                NavHost(nav)
            }
        }
    }
}

/**
 * Shared PC visual shell: the cinema theme with a right-to-left layout.
 */
@Composable
fun PcScaffold(content: @Composable () -> Unit) {
    TopCinemaTheme {
        // All content is laid out right to left, whatever the system locale is.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            content()
        }
    }
}

@Composable
private fun NavHost(nav: Navigator) {
    // Per-destination saved state, keyed by the entry key.
    val holder = rememberSaveableStateHolder()
    // Drop the saved state of destinations the navigator removed from the back stack.
    LaunchedEffect(nav.removedKeys.size) {
        if (nav.removedKeys.isNotEmpty()) {
            // The keys are copied before iterating, so clearing the set afterwards never touches
            // the list being walked.
            nav.removedKeys.toList().forEach(holder::removeState)
            nav.removedKeys.clear()
        }
    }
    val entry = nav.current
    // Fade on screen switch instead of a hard cut.
    AnimatedContent(
        targetState = entry,
        transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(160)) },
        label = "nav",
        contentKey = { it.key },
    ) { e ->
        CompositionLocalProvider(LocalViewModelStoreOwner provides e) {
            holder.SaveableStateProvider(e.key) {
                ScreenContent(e, nav)
            }
        }
        // Keyed on the entry itself, so disposal also happens when AnimatedContent finishes fading
        // an entry out. Only a popped entry loses its state, while an entry that is merely covered
        // keeps it for when it is shown again.
        DisposableEffect(e) {
            onDispose {
                // Entry left the back stack for good: drop its saved UI state.
                if (e.isPopped) holder.removeState(e.key)
                // Navigator leaves a displayed entry's view models to this point: clear them now.
                if (e.isPopped) e.viewModelStore.clear()
            }
        }
    }
}

/** The screen content for a navigation entry. */
@Composable
private fun ScreenContent(entry: NavEntry, nav: Navigator) {
    val back: () -> Unit = { nav.pop() }
    when (val s = entry.screen) {
        Screen.Login -> TvLoginScreen(onAuthenticated = {
            SessionNotice.message.value = null
            nav.resetTo(Screen.Home)
        })
        Screen.Home -> {
            // Hoist the HomeViewModel so a revisit can refresh it. visits>1 means we
            // came back to Home; the first mount loads on its own.
            val vm: HomeViewModel = viewModel { HomeViewModel() }
            // visits counts how many times this entry has become current. The first mount loads by
            // itself, so a refresh happens only on a return visit.
            LaunchedEffect(entry.visits) {
                if (entry.visits > 1) vm.refreshIfStale()
            }
            TvHomeScreen(
                onOpenTitle = { id -> nav.push(Screen.Detail(id)) },
                onPlayContinue = { episodeId, positionMs -> nav.push(Screen.Player(episodeId, positionMs)) },
                onSetTab = { t -> when (t) {
                    TvTab.Home -> nav.openTab(Screen.Home)
                    TvTab.Search -> nav.openTab(Screen.Search)
                    TvTab.Watchlist -> nav.openTab(Screen.Watchlist)
                    TvTab.Account -> nav.openTab(Screen.Account)
                    // No downloads page on PC.
                    TvTab.Downloads -> {}
                } },
                vm = vm,
            )
        }
        Screen.Search -> TvSearchScreen(
            onItemClick = { id -> nav.push(Screen.Detail(id)) },
            onBack = back,
        )
        is Screen.Detail -> {
            // Hoist the DetailViewModel here so a revisit can reload it.
            val vm: DetailViewModel = viewModel(factory = GenericVmFactory { DetailViewModel(s.id) })
            // This is keyed on visits in the same way as Home, so a return to Detail reloads it
            // while the first visit relies on the view model's own load.
            val saved by PlayerViewModel.savedOnExit.collectAsState()
            LaunchedEffect(entry.visits, saved) {
                if (entry.visits > 1) vm.load()
            }
            TvDetailScreen(
                titleId = s.id, onBack = back,
                onStartWatching = { episodeId, positionMs -> nav.push(Screen.Player(episodeId, positionMs)) },
                vm = vm,
            )
        }
        is Screen.Player -> PcPlayerScreen(
            initialEpisodeId = s.episodeId, initialPositionMs = s.startMs,
            onBack = back,
            onAdvance = { episodeId, pos -> nav.replace(Screen.Player(episodeId, pos)) },
        )
        Screen.Watchlist -> PcWatchlistScreen(
            onOpenTitle = { id -> nav.push(Screen.Detail(id)) },
            onBack = back,
        )
        Screen.Account -> PcAccountScreen(
            onBack = back,
            onSignedOut = { nav.resetTo(Screen.Login) },
            onOpenTitle = { id -> nav.push(Screen.Detail(id)) },
            onPlayContinue = { id, pos -> nav.push(Screen.Player(id, pos)) },
        )
    }
}
