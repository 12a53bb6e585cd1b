/*
 * Plays one episode on the desktop. The public entry ties a PlayerViewModel to the navigation
 * entry, and the internal overload draws from any PlayerSource, so the same screen can run on
 * another source. Once the source's state holds an episode, PlayerBody opens the stream URL picked
 * by the quality ceiling and runs several effects beside each other: the scene driver loop, the
 * choice of subtitles, the end-of-episode countdown, progress saves every 30 s and at each pause,
 * and the idle timer that hides the controls. A failed stream gets one automatic link renewal for
 * each stretch of playing, and Message covers both the loading and the error states.
 */
package com.meldenor.pc.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldenor.app.data.api.dto.EpisodeDetailResponse
import com.meldenor.app.data.api.dto.EpisodeListItemDto
import com.meldenor.app.playback.SceneGuard
import com.meldenor.app.ui.components.AppIcon
import com.meldenor.app.ui.components.clock
import com.meldenor.app.ui.theme.BlackAlpha70
import com.meldenor.app.ui.theme.WhiteAlpha18
import com.meldenor.app.ui.theme.Cairo
import com.meldenor.app.ui.theme.Ink100
import com.meldenor.app.ui.theme.Red500
import com.meldenor.app.ui.theme.SpaceGrotesk
import com.meldenor.app.ui.theme.White
import com.meldenor.app.ui.viewmodel.PlayerSource
import com.meldenor.app.ui.viewmodel.PlayerViewModel
import com.meldenor.pc.ui.BackHandler
import com.meldenor.pc.ui.InvisiblePointer
import com.meldenor.pc.ui.LocalWindowActions
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/** Controls hide after this long without the pointer moving or a key, while playing. */
private const val IDLE_MS = 3_000L
/** Progress is saved this often while playing. */
private const val REPORT_EVERY_MS = 30_000L
/** Seconds shown before the next episode starts on its own. */
private const val AUTOPLAY_SECONDS = 5
/** Stalls in one opening that make the automatic quality step down. */
private const val STALLS_TO_STEP_DOWN = 3

/**
 * The player for episode [initialEpisodeId], starting at [initialPositionMs]. [onAdvance] opens
 * another episode in its place (the next one); [onBack] leaves.
 */
@Composable
fun PcPlayerScreen(
    initialEpisodeId: Int,
    initialPositionMs: Long,
    onBack: () -> Unit,
    onAdvance: (episodeId: Int, positionMs: Long) -> Unit,
) {
    // The navigation entry owns the view model, so it lives as long as this screen's entry.
    val vm: PlayerViewModel = viewModel { PlayerViewModel(initialEpisodeId) }
    // Hands over to the internal overload with the view model as its PlayerSource, so the body
    // works only through that interface.
    PcPlayerScreen(vm, initialPositionMs, onBack, onAdvance)
}

/** The player fed by [source]; it plays the episode as soon as there is one, ready or not. */
@Composable
internal fun PcPlayerScreen(
    source: PlayerSource,
    startMs: Long,
    onBack: () -> Unit,
    onAdvance: (Int, Long) -> Unit,
) {
    // A renewal of links publishes a new episode instance here. PlayerBody then sees the new URL
    // and reopens the stream at the same position.
    val ui by source.state.collectAsState()
    // Remembered without keys, so one player serves the screen through every link renewal and
    // quality change. Its first volume, mute, speed, cinema and repeat values are copied from
    // PcPrefs.value when it is built.
    val player = remember {
        PcMediaPlayer().apply {
            val p = PcPrefs.value
            setVolumeLevel(p.volume)
            setMute(p.muted)
            setSpeed(p.speed.toFloat())
            cinemaMode = p.cinema
            repeatOne = p.repeat
        }
    }
    // Keyed on the remembered player, which never changes, so its disposal runs once, when the
    // screen leaves the composition. It is handed both the player and the source.
    DisposableEffect(player) { PcPlayerDisposeResult(player, source) }
    // The video's controls run left to right, as the time line does; texts stay Arabic.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            val ep = ui.episode
            // Only the presence of an episode matters here. An error after a failed renewal keeps
            // the episode in the state, so playback goes on and no message replaces it.
            if (ep != null) {
                PlayerBody(source, ep, player, startMs, onBack, onAdvance)
            } else {
                // With a null error, Message shows the spinner. Retry calls load, which clears the
                // error before it fetches again.
                Message(ui.error, onRetry = source::load, onBack = onBack)
            }
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun PlayerBody(
    source: PlayerSource,
    ep: EpisodeDetailResponse,
    player: PcMediaPlayer,
    startMs: Long,
    onBack: () -> Unit,
    onAdvance: (Int, Long) -> Unit,
) {
    // May be null, as when App is drawn off screen with no window, so the fullscreen calls below
    // go through a safe call.
    val window = LocalWindowActions.current
    val prefs = PcPrefs.value
    // Runs after each recomposition and copies the current cinema and repeat preferences onto the
    // player, so changes made in the settings apply without reopening.
    SideEffect {
        player.cinemaMode = prefs.cinema
        player.repeatOne = prefs.repeat
    }

    // Guarded scenes: the driver skips and mutes them; the picture is covered during a jump.
    val guard = remember(ep.scenes) { SceneGuard(ep.scenes) }
    // A change in the episode's scenes builds a new guard, and so a new driver, which restarts the
    // loop below.
    val driver = remember(guard) { PcSceneDriver(player, guard) }
    var covered by remember { mutableStateOf(false) }
    // Each tick returns how long to wait before the next one. After each tick, covered copies the
    // driver's skip flag, so the picture stays black while a guarded scene is being jumped. The
    // loop stops when its driver changes or the screen leaves.
    LaunchedEffect(driver) {
        while (isActive) {
            val wait = driver.tick()
            covered = driver.state.skip
            delay(wait)
        }
    }

    // Quality: the ceiling (auto from the measured line, or the user's) picks the stream; a new
    // link (quality change or renewed links) reopens at the same position.
    val ceiling = remember { mutableIntStateOf(PcAutoQuality.ceiling()) }
    // Quality and URL both come from the same ceiling, so the label in the settings matches the
    // stream. Changing the ceiling recomposes, and a different URL restarts the effect below.
    val quality = ep.qualityFor(ceiling.intValue)
    val url = ep.videoUrlFor(ceiling.intValue)
    // The URL last given to the player. While it is null, nothing has been opened yet, so the
    // first URL is opened at the driver's chosen start and later ones are reopened in place.
    var opened by remember { mutableStateOf<String?>(null) }
    // The empty string means the user has not chosen. "kovi" stands for the episode's own subtitle
    // file.
    val subChoice = remember { mutableStateOf("") }
    LaunchedEffect(url) {
        // With no URL the player stays closed, and the error Message below says so.
        if (url == null) return@LaunchedEffect
        if (opened == null) player.open(url, driver.startAt(startMs)) else player.reopen(url)
        opened = url
        // A new opening forgets the track picked in the player; pick it again.
        if (subChoice.value.isNotEmpty()) pickSubtitle(player, subChoice, subChoice.value)
    }
    // Each new positive reading is recorded. In automatic mode the ceiling is then recomputed. If
    // that maps to the same URL, nothing reopens.
    LaunchedEffect(player.measuredKbps) {
        if (player.measuredKbps <= 0) return@LaunchedEffect
        PcAutoQuality.record(player.measuredKbps)
        if (PcPrefs.value.manualCeiling == PcAutoQuality.AUTO) ceiling.intValue = PcAutoQuality.ceiling()
    }
    // Acts only from the third stall on, and only in automatic mode. For example, at 3 stalls on
    // the 1080 stream, the ceiling drops to the lower height that stepDown returns. When stepDown
    // or the current quality gives null, nothing changes.
    LaunchedEffect(player.stalls) {
        if (player.stalls < STALLS_TO_STEP_DOWN || PcPrefs.value.manualCeiling != PcAutoQuality.AUTO) return@LaunchedEffect
        val lower = PcAutoQuality.stepDown(ep.qualities, quality?.height ?: return@LaunchedEffect) ?: return@LaunchedEffect
        PcAutoQuality.noteStalls(lower)
        ceiling.intValue = lower
    }
    // A failed stream may be an expired link: fetch fresh links once and reopen where it stopped.
    var retried by remember { mutableStateOf(false) }
    // Asks for fresh links, then waits up to 15 s for the source to publish a different episode
    // instance. A reopen happens here only when the fresh URL equals the one opened. A different
    // URL already reaches the player through the URL effect.
    val retry: suspend () -> Unit = {
        source.refreshLinks()
        val fresh = withTimeoutOrNull(15_000) { awaitEpisodeChange(source, ep) }?.episode
        fresh?.videoUrlFor(ceiling.intValue)?.let { if (it == opened) player.reopen(it) }
    }
    // Fires only when a stream was opened and no retry has been spent. The flag is cleared again
    // when playing resumes.
    LaunchedEffect(player.error) {
        if (player.error != null && opened != null && !retried) {
            retried = true
            retry()
        }
    }

    // Subtitles: the episode's own Arabic file is shown once loaded, unless the user chose.
    val ownCues by produceState<List<Cue>?>(null, ep.subtitleUrl) { value = ep.subtitleUrl?.let { loadSubtitleCues(it) } }
    // Switches to the episode's own cues only when some loaded and the user has not chosen, so an
    // earlier choice stands.
    LaunchedEffect(ownCues) {
        if (!ownCues.isNullOrEmpty() && subChoice.value.isEmpty()) pickSubtitle(player, subChoice, "kovi")
    }
    // One key for the current subtitle source: the own file, an embedded track by index, or off.
    // It drives the button's highlight and the settings panel.
    val subtitleKey = when {
        subChoice.value == "kovi" -> "kovi"
        player.embeddedSubtitle >= 0 -> "emb:${player.embeddedSubtitle}"
        else -> "off"
    }
    // Remembered for each player, so recompositions keep the same action.
    val onSubChoice = remember(player) { pickSubtitleAction(player, subChoice) }

    // The next episode, and autoplay at the end (or the same one again when repeating).
    val next = produceState<EpisodeListItemDto?>(null, ep.id) { value = findNextOrNull(ep) }
    val autoCancelled = remember { mutableStateOf(false) }
    var countdown by remember { mutableStateOf<Int?>(null) }
    // Leaving the ended state, by a seek back or a replay, clears the cancel flag, so a later end
    // counts down again. In repeat mode the same episode plays again. Otherwise the count runs 5,
    // 4, 3, 2, 1, one second apart, checking for a cancel before each step, and then the next
    // episode opens after about 5 s.
    LaunchedEffect(player.ended) {
        countdown = null
        if (!player.ended) {
            autoCancelled.value = false
            return@LaunchedEffect
        }
        if (player.repeatOne) return@LaunchedEffect player.play()
        if (!PcPrefs.value.autoplayNext || next.value == null) return@LaunchedEffect
        for (s in AUTOPLAY_SECONDS downTo 1) {
            if (autoCancelled.value) return@LaunchedEffect
            countdown = s
            delay(1_000)
        }
        countdown = null
        if (!autoCancelled.value) playNext(next, onAdvance)
    }

    // Progress goes to the history while playing and at each pause (the end included).
    LaunchedEffect(player) {
        // Saves only while playing, every 30 s. It is cancelled with the screen.
        while (true) {
            delay(REPORT_EVERY_MS)
            if (player.playing) reportProgress(source, player)
        }
    }
    // Every switch to not playing saves, the end included. The first composition, before playback
    // starts, is dropped by the 5 s floor in reportProgress.
    LaunchedEffect(player.playing) {
        // Playing again re-arms the one automatic retry after a failure.
        if (player.playing) retried = false else reportProgress(source, player)
    }

    // Keyed on the flash's id, so a repeated action with a new id restarts the 700 ms timer, not
    // only a change of icon.
    val flash = remember { mutableStateOf<Flash?>(null) }
    LaunchedEffect(flash.value?.id) {
        if (flash.value == null) return@LaunchedEffect
        delay(700)
        flash.value = null
    }
    // A key or a pointer move writes a new time here and restarts the idle timer. After 3 s with
    // no new time, idle turns true.
    val activity = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var idle by remember { mutableStateOf(false) }
    LaunchedEffect(activity.longValue) {
        idle = false
        delay(IDLE_MS)
        idle = true
    }
    val menuOpen = remember { mutableStateOf(false) }
    // Controls hide only while playing, idle, with the menu closed and no countdown running.
    val showControls = !idle || !player.playing || menuOpen.value || countdown != null
    // Escape closes the settings first; otherwise it leaves the player as on any screen.
    BackHandler(enabled = menuOpen.value) { menuOpen.value = false }

    val togglePlay = remember(player) { togglePlayAction(player, autoCancelled, flash, activity) }
    val skip = remember(player, driver) { skipAction(driver, player, flash, activity) }
    // Writes the player's current volume and mute into the kept preferences after each change from
    // the bar.
    val saveVolume = remember(player) { { PcPrefs.update(PcVolumeUpdate(player)) } }
    val focus = remember { FocusRequester() }
    // runCatching keeps a failed focus request from ending the effect. Focus is needed for the key
    // handler below.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Built on the first hide. If building fails, it falls back to the default pointer.
    val hiddenPointer = remember { lazy { runCatching { InvisiblePointer }.getOrNull() } }

    Box(
        Modifier.fillMaxSize()
            .focusRequester(focus)
            .focusable()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Any key-down counts as activity and shows the controls, even keys that are not
                // handled here.
                activity.longValue = System.currentTimeMillis()
                when (e.key) {
                    Key.Spacebar -> togglePlay()
                    // Arrows skip 10 s back or forward. Other keys return false, so they pass on
                    // to the window's key handler.
                    Key.DirectionLeft -> skip(-10)
                    Key.DirectionRight -> skip(10)
                    else -> return@onKeyEvent false
                }
                true
            }
            .onPointerEvent(PointerEventType.Move, PointerEventPass.Initial) { activity.longValue = System.currentTimeMillis() }
            .pointerHoverIcon(if (showControls) PointerIcon.Default else hiddenPointer.value ?: PointerIcon.Default),
    ) {
        // Keeps the previous tap's time across gestures for handleTap.
        val lastTap = remember { mutableLongStateOf(0L) }
        Canvas(
            Modifier.fillMaxSize().pointerInput(player, window) {
                awaitEachGesture { handleTap(lastTap, player, window, menuOpen, autoCancelled, flash, activity) }
            },
        ) { player.frames.draw(this, player.cinemaMode) }
        // Drawn above the video but below subtitles and controls, so the controls stay usable
        // during a jump.
        if (covered) Box(Modifier.fillMaxSize().background(Color.Black))
        if (subChoice.value == "kovi") ownCues?.let { SubtitleOverlay(it, player, prefs, lifted = showControls) }
        // The spinner shows only while buffering with a URL and no error, so it never sits under
        // the error Message.
        if (player.buffering && player.error == null && url != null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center).size(56.dp), color = Red500)
        }
        flash.value?.let { FlashOverlay(it, Modifier.align(Alignment.Center)) }

        // Later children draw on top: the bars, then the menu and the countdown, then the error
        // Message, which covers everything when the player fails or has no URL. Retry there spends
        // the automatic retry, renews links and reopens the last URL.
        if (showControls) {
            TopBar(ep, onBack, Modifier.align(Alignment.TopCenter))
            BottomBar(
                player, driver, next.value != null, subtitleKey != "off", Modifier.align(Alignment.BottomCenter),
                togglePlay = togglePlay, skip = skip,
                playNext = remember(player) { playNextAction(next, onAdvance) },
                toggleSubtitles = toggleSubtitlesAction(subtitleKey, ownCues ?: emptyList(), player, subChoice),
                openMenu = { menuOpen.value = !menuOpen.value },
                toggleFullscreen = { window?.toggleFullscreen() },
                fullscreen = window?.isFullscreen() == true,
                saveVolume = saveVolume,
            )
        }
        if (menuOpen.value) {
            // The empty tap detector makes the whole panel a hit target, so a tap in its gaps does
            // not reach the video canvas beneath.
            PcPlayerSettingsContent(
                quality, { ceiling.intValue = it }, player, subtitleKey, ownCues, onSubChoice, ep,
                place = Modifier.align(Alignment.BottomEnd).absolutePadding(right = 48.dp, bottom = 112.dp)
                    .pointerInput(Unit) { detectTapGestures { } },
            )
        }
        // Sits in the same spot as the settings panel. Cancelling hides it at once and sets the
        // flag the countdown loop checks.
        countdown?.let { s ->
            NextCountdown(
                s, Modifier.align(Alignment.BottomEnd).absolutePadding(right = 48.dp, bottom = 112.dp),
                onNow = { playNext(next, onAdvance) },
                onCancel = { autoCancelled.value = true; countdown = null },
            )
        }
        (player.error ?: if (url == null) "لا يتوفر رابط تشغيل لهذه الحلقة." else null)?.let { err ->
            Message(err, onRetry = { retried = true; source.refreshLinks(); opened?.let { player.reopen(it) } }, onBack = onBack)
        }
    }
}

/** Saves the position once more than 5 s have played; the last 5 s count as finished. */
private fun reportProgress(source: PlayerSource, player: PcMediaPlayer) {
    // Integer division truncates. For example, a position of 1_296_400 ms and a duration of
    // 1_300_000 ms give 1296 and 1300, and 1296 >= 1295 marks the episode finished. At 5_000 ms or
    // less, or with no known duration, nothing is saved.
    val pos = player.position
    val dur = player.duration
    if (pos <= 5_000 || dur <= 0) return
    val s = (pos / 1000).toInt()
    val t = (dur / 1000).toInt()
    source.reportProgress(s, t, s >= t - 5)
}

/** "m:ss", or "h:mm:ss" from an hour on, of [ms] milliseconds. */
private fun clock(ms: Long): String = clock((ms / 1000).toInt())

/**
 * A right-to-left row inside the left-to-right player, so back takes the right edge. A movie shows
 * only its title, and an episode shows its season, number and title.
 */
@Composable
private fun TopBar(ep: EpisodeDetailResponse, onBack: () -> Unit, modifier: Modifier) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Row(
            modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color(0xE6000000), Color(0x99000000), Color.Transparent)))
                .padding(start = 32.dp, end = 32.dp, top = 56.dp, bottom = 36.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton("back", onBack)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(ep.seriesTitle, color = White, fontSize = 20.sp, fontFamily = Cairo, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                val where = if (ep.isMovie) ep.titleAr else "الموسم ${ep.seasonNumber} · الحلقة ${ep.episodeNumber} · ${ep.titleAr}"
                Text(where, color = Ink100, fontSize = 14.sp, fontFamily = Cairo, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * The time line over one row of controls, with the volume, time and right-hand buttons shown in a
 * fixed order.
 */
@Composable
private fun BottomBar(
    player: PcMediaPlayer,
    driver: PcSceneDriver,
    hasNext: Boolean,
    subtitlesOn: Boolean,
    modifier: Modifier,
    togglePlay: () -> Unit,
    skip: (Long) -> Unit,
    playNext: () -> Unit,
    toggleSubtitles: () -> Unit,
    openMenu: () -> Unit,
    toggleFullscreen: () -> Unit,
    fullscreen: Boolean,
    saveVolume: () -> Unit,
) {
    Column(
        modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE6000000))))
            .padding(start = 48.dp, end = 48.dp, top = 48.dp, bottom = 41.dp),
    ) {
        TimeLine(player, driver)
        Spacer(Modifier.height(25.dp))
        Row(Modifier.fillMaxWidth().height(52.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(if (player.playing) "pause" else "play", togglePlay)
            IconButton("replay10", { skip(-10) })
            IconButton("forward10", { skip(10) })
            if (hasNext) IconButton("skip-next", playNext)
            // Shows the muted icon for an explicit mute and also for volume 0.
            IconButton(if (player.muted || player.volume == 0) "volume-off" else "volume", {
                player.setMute(!player.muted)
                saveVolume()
            })
            // The slider's 0 to 1 maps to volume 0 to 150. For example, 0.5 sets 75, and 100 shows
            // as about 0.67.
            Slider(player.volume / 150f, Modifier.width(96.dp)) {
                player.setVolumeLevel((it * 150).toInt())
                saveVolume()
            }
            Spacer(Modifier.width(12.dp))
            Text("${clock(player.position)} / ${clock(player.duration)}", color = White, fontSize = 15.sp, fontFamily = SpaceGrotesk)
            Spacer(Modifier.weight(1f))
            IconButton("subtitles", toggleSubtitles, active = subtitlesOn)
            IconButton("settings", openMenu)
            IconButton(if (fullscreen) "shrink" else "expand", toggleFullscreen)
        }
    }
}

/** The seekable time line. */
@Composable
private fun TimeLine(player: PcMediaPlayer, driver: PcSceneDriver) {
    // A duration of 0 shows an empty bar and avoids dividing by zero. Seeks go through the scene
    // driver. For example, 0.25 of 2_400_000 ms seeks to 600_000.
    Slider(if (player.duration > 0) player.position.toFloat() / player.duration else 0f, Modifier.fillMaxWidth()) {
        driver.seek((it * player.duration).toLong())
    }
}

/** A horizontal bar from 0 to 1 that sets [value] by click or drag. */
@Composable
private fun Slider(value: Float, modifier: Modifier, onChange: (Float) -> Unit) {
    // Holds the pointer x during a drag. The bar follows the pointer, but onChange runs only at
    // the drag's end, so one drag makes one seek. A cancelled drag changes nothing.
    var dragX by remember { mutableStateOf<Float?>(null) }
    BoxWithConstraints(
        modifier.height(28.dp)
            .pointerInput(Unit) { detectTapGestures { onChange((it.x / size.width).coerceIn(0f, 1f)) } }
            .pointerInput(Unit) {
                detectHorizontalDragGestures(
                    onDragStart = { dragX = it.x },
                    onDragEnd = { dragX?.let { x -> onChange((x / size.width).coerceIn(0f, 1f)) }; dragX = null },
                    onDragCancel = { dragX = null },
                ) { _, dx -> dragX = (dragX ?: 0f) + dx }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // Both values are in pixels. For example, dragX 100 on a 400 px bar shows 0.25.
        val shown = dragX?.let { (it / constraints.maxWidth).coerceIn(0f, 1f) } ?: value.coerceIn(0f, 1f)
        val h = if (dragX != null) 6.dp else 4.dp
        Box(Modifier.fillMaxWidth().height(h).clip(CircleShape).background(WhiteAlpha18))
        Box(Modifier.fillMaxWidth(shown).height(h).clip(CircleShape).background(Red500))
        // Shifted back by half its 14 dp, so the thumb centres on the end of the fill.
        Box(Modifier.offset(x = maxWidth * shown - 7.dp).size(14.dp).clip(CircleShape).background(White))
    }
}

@Composable
private fun IconButton(icon: String, onClick: () -> Unit, active: Boolean = false, size: Dp = 52.dp) {
    // The hover shade comes from this source. The button cannot take focus, so Space and the
    // arrows stay with the player's box.
    val ix = remember { MutableInteractionSource() }
    val hovered by ix.collectIsHoveredAsState()
    Box(
        Modifier.size(size).clip(CircleShape).background(if (hovered) WhiteAlpha18 else Color.Transparent)
            .focusProperties { canFocus = false }
            .clickable(ix, null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { AppIcon(icon, 26.dp, if (active) Red500 else White) }
}

/** The icon of the last action, shown briefly in the middle. */
@Composable
private fun FlashOverlay(flash: Flash, modifier: Modifier) {
    Column(
        modifier.size(112.dp).clip(CircleShape).background(BlackAlpha70),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        AppIcon(flash.icon, 44.dp, White)
        flash.label?.let { Text(it, color = White, fontSize = 14.sp, fontFamily = Cairo) }
    }
}

/** The own subtitle cue at the player's position, styled by the kept preferences. */
@Composable
private fun SubtitleOverlay(cues: List<Cue>, player: PcMediaPlayer, prefs: PcPlayerPrefs, lifted: Boolean) {
    // Polls the player's estimate every 50 ms from the current time, so cues change at a finer
    // step than the shown position.
    val pos by produceState(player.position, player) {
        while (true) {
            value = player.estimatedPosition(System.currentTimeMillis())
            delay(50)
        }
    }
    // A cue counts from its start, inclusive, to its end, exclusive. Overlapping cues are stacked
    // on separate lines, and with none, nothing is drawn.
    val text = cues.filter { pos >= it.startMs && pos < it.endMs }.joinToString("\n") { it.text }
    if (text.isEmpty()) return
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The text size is a fraction of the video area's height, taken from the preference's
        // entry.
        val size = with(LocalDensity.current) { (maxHeight * SubtitleStyle.SIZES[prefs.subtitleSize].first).toSp() }
        val background = SubtitleStyle.BACKGROUNDS[prefs.subtitleBackground].first
        // Over the controls while they show, so the line stays readable.
        val bottom = maxHeight * SubtitleStyle.POSITIONS[prefs.subtitlePosition].first + if (lifted) 120.dp else 0.dp
        Text(
            text,
            Modifier.align(Alignment.BottomCenter).padding(start = 64.dp, end = 64.dp, bottom = bottom)
                .background(background, RoundedCornerShape(6.dp)).padding(horizontal = 12.dp, vertical = 2.dp),
            color = SubtitleStyle.COLORS[prefs.subtitleColor].first,
            fontSize = size,
            fontFamily = Cairo,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = TextStyle(shadow = if (background == Color.Transparent) Shadow(Color.Black, Offset(2f, 2f), 6f) else null),
        )
    }
}

/** The seconds left before the next episode plays, with "now" and "cancel". */
@Composable
private fun NextCountdown(seconds: Int, modifier: Modifier, onNow: () -> Unit, onCancel: () -> Unit) {
    // Switched back to right to left for the Arabic text inside the left-to-right player.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Column(modifier.clip(RoundedCornerShape(14.dp)).background(Color(0xF2111113)).padding(18.dp)) {
            Text("الحلقة التالية خلال $seconds ث", color = White, fontSize = 18.sp, fontFamily = Cairo, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                TextButton("شغّل الآن", Red500, onNow)
                TextButton("إلغاء", WhiteAlpha18, onCancel)
            }
        }
    }
}

/**
 * Cannot take focus, so the keyboard stays with the player.
 */
@Composable
private fun TextButton(label: String, color: Color, onClick: () -> Unit) {
    Text(
        label, color = White, fontSize = 15.sp, fontFamily = Cairo, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(color)
            .focusProperties { canFocus = false }.clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp),
    )
}

/** Loading (no [error]) or what went wrong, with retry and back. */
@Composable
private fun Message(error: String?, onRetry: () -> Unit, onBack: () -> Unit) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // A translucent cover over the video for an error, and plain black while loading.
        Box(Modifier.fillMaxSize().background(if (error != null) Color(0xCC000000) else Color.Black), contentAlignment = Alignment.Center) {
            if (error == null) {
                CircularProgressIndicator(Modifier.size(56.dp), color = Red500)
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error, color = White, fontSize = 18.sp, fontFamily = Cairo, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        TextButton("إعادة المحاولة", Red500, onRetry)
                        TextButton("رجوع", WhiteAlpha18, onBack)
                    }
                }
            }
        }
    }
}
