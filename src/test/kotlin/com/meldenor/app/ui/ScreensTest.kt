package com.meldenor.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import com.meldenor.app.data.api.ApiClient
import com.meldenor.app.data.api.dto.ApiEnvelope
import com.meldenor.app.data.api.dto.LoginRequest
import com.meldenor.app.data.api.dto.PairApproveRequest
import com.meldenor.app.data.api.dto.TokenResponse
import com.meldenor.app.data.local.HomeCache
import com.meldenor.app.data.repository.SessionNotice
import com.meldenor.app.data.repository.UserRepository
import com.meldenor.app.ui.screens.tv.LoginModel
import com.meldenor.app.ui.screens.welcome.PosterMosaic
import com.meldenor.app.ui.viewmodel.DetailViewModel
import com.meldenor.app.ui.viewmodel.HomeViewModel
import com.meldenor.app.ui.viewmodel.PlayerViewModel
import com.meldenor.app.ui.viewmodel.SearchViewModel
import com.meldenor.pc.ui.signOut
import com.meldenor.testing.Backend
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.jetbrains.skia.Bitmap

/** One test per screen's job, through its view model (or model) and the repositories, against the stub server. */
class ScreensTest {
    /**
     * Every test instance starts the server before any view model is built.
     */
    init {
        Backend.start()
    }

    /**
     * Waits up to 10 s for the first state that passes the check.
     */
    private fun <T> StateFlow<T>.await(check: (T) -> Boolean): T = runBlocking { withTimeout(10_000) { first(check) } }

    /**
     * Polls every 20 ms and fails after 15 s.
     */
    private suspend fun until(check: () -> Boolean) = withTimeout(15_000) { while (!check()) delay(20) }

    /** A raw call as another client (its own device id and platform), outside this JVM's session. */
    private inline fun <reified T> other(path: String, body: String, platform: String, token: String? = null): T {
        // A plain OkHttp client, so the call carries only the given token and none of the app's
        // stored session.
        val req = Request.Builder().url(ApiClient.BASE_URL + path).header("X-App-Platform", platform)
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .post(body.toRequestBody("application/json".toMediaType())).build()
        // An envelope with no data fails the test.
        return OkHttpClient().newCall(req).execute().use { ApiClient.json.decodeFromString<ApiEnvelope<T>>(it.body!!.string()).data!! }
    }

    /**
     * force is true and the device id is per platform, so each call replaces that platform's other
     * session.
     */
    private fun otherLogin(email: String, password: String, platform: String): String = other<TokenResponse>(
        "api/auth/login.php",
        ApiClient.json.encodeToString(LoginRequest(email, password, "other-$platform", "جهاز آخر", true)), platform,
    ).accessToken

    @Test
    fun `login says what is missing or wrong, signs in here anyway, and pairs`() = runBlocking {
        // Signed out so the model starts with no session.
        Backend.signOut()
        // Other tests end these subscriptions, so both are turned back on.
        for (email in listOf("sara@kovi.test", "omar@kovi.test")) Backend.server.setSubscription(email, true)
        var signedIn = 0
        // The callback counts sign-ins, and the waits below key on it.
        val m = LoginModel(this, { signedIn++ })
        // No email is entered yet, so this sign-in is refused at once.
        m.signIn()
        assertEquals("أدخل البريد الإلكتروني.", m.error)
        m.email = "sara@kovi.test"
        m.password = "wrong-pass"
        m.signIn()
        until { !m.busy }
        assertFalse(m.elsewhere)
        assertEquals("البريد الإلكتروني أو كلمة المرور غير صحيحة.", m.error)
        // An account without a subscription is refused with the server's notice.
        m.email = "nour@kovi.test"
        m.password = "nour-pass-1"
        m.signIn()
        until { !m.busy }
        assertEquals(SessionNotice.SUBSCRIPTION_REQUIRED, m.error)
        m.email = "sara@kovi.test"
        // Sara is on another computer: signing in here is offered, and then done.
        otherLogin("sara@kovi.test", "sara-pass-1", "pc")
        m.password = "sara-pass-1"
        m.signIn()
        until { !m.busy }
        assertTrue(m.elsewhere)
        m.signInHereAnyway()
        until { signedIn == 1 }
        // Signed out again, so the next count comes from the pairing alone.
        Backend.signOut()
        // Pairing: Omar's phone approves the code shown here.
        m.startPairing()
        until { m.pairCode != null }
        val phone = otherLogin("omar@kovi.test", "omar-pass-1", "phone")
        // The code is approved with the phone's own token.
        other<Map<String, String?>>("api/auth/pair_approve.php", ApiClient.json.encodeToString(PairApproveRequest(m.pairCode!!)), "phone", phone)
        until { signedIn == 2 }
        assertEquals("omar@kovi.test", ApiClient.sessionStore().getUser()?.email)
    }

    @Test
    fun `login's poster mosaic starts its loop again on the same picture`() {
        // Column 0 (on the left here) slides one copy in 38 s; it is drawn just before and just after that restart,
        // each time in a second frame, since a frame draws the slide where the frame before left it.
        val scene = ImageComposeScene(600, 400) { PosterMosaic(Modifier.fillMaxSize(), columns = 3) }
        // Three frames at time zero let the first composition settle before the timed frames.
        val (before, after) = try {
            repeat(3) { scene.render(0) }
            listOf(37_999L, 38_001L).map { ms ->
                scene.render(ms * 1_000_000)
                Bitmap.makeFromImage(scene.render(ms * 1_000_000))
            }
        } finally {
            scene.close()
        }
        // A 111 by 381 block inside column 0, which is 42,291 pixels.
        val pixels = (20..130).flatMap { x -> (10..390).map { y -> x to y } }
        val changed = pixels.count { (x, y) ->
            val a = before.getColor(x, y)
            val b = after.getColor(x, y)
            (0..24 step 8).any { ((a ushr it) and 0xff) - ((b ushr it) and 0xff) !in -8..8 }
        }
        // Fewer than 1% of the pixels may change across the restart.
        assertTrue(changed < pixels.size / 100, "$changed of ${pixels.size} pixels changed at the restart")
    }

    @Test
    fun `home shows the server's feed, caches it for the account, and the position saved on leaving the player`() {
        val user = Backend.signIn("sara@kovi.test", "sara-pass-1")
        val vm = HomeViewModel()
        val s = vm.state.await { !it.loading && it.home != null }
        assertTrue(s.home!!.rows.map { it.kind }.containsAll(listOf("top10", "standard")))
        // The cache is written just after the feed is shown.
        runBlocking { until { runBlocking { HomeCache.read(user.id) }?.rows == s.home.rows } }
        // The save on leaving lands after the return to Home, within the 30 s a revisit keeps the feed.
        PlayerViewModel(10122).reportProgressOnExit(447, 1500, false)
        vm.state.await { h -> h.home?.rows?.firstOrNull { it.kind == "continue" }?.items?.firstOrNull()?.let { it.episodeId == 10122 && it.progressSeconds == 447 } == true }
    }

    @Test
    fun `search browses when blank, searches as one types, and takes the suggestion`() {
        Backend.signIn("sara@kovi.test", "sara-pass-1")
        val vm = SearchViewModel()
        val top = vm.state.await { it.browse && !it.loading }
        assertTrue(top.results.size > 1)
        vm.onQueryChange("Shad")
        // The second query follows at once, and only its result may show.
        vm.onQueryChange("Shadows of Seoul")
        assertEquals(101, vm.state.await { !it.loading && !it.browse && it.results.isNotEmpty() }.results.single().id)
        // A misspelt query gives relaxed results with a suggestion.
        vm.onQueryChange("ظلال سيوول")
        val near = vm.state.await { !it.loading && it.relaxed }
        assertEquals("ظلال سيول", near.suggestion)
        vm.submit(near.suggestion!!)
        assertEquals(101, vm.state.await { !it.loading && !it.relaxed && it.query == "ظلال سيول" }.results.first().id)
        vm.onQueryChange("")
        // Clearing the query brings back the same browse results as before.
        assertEquals(top.results, vm.state.await { it.browse && !it.loading }.results)
    }

    @Test
    fun `detail switches season, knows where to resume, and edits My List`() {
        Backend.signIn("omar@kovi.test", "omar-pass-1")
        val user = UserRepository()
        // A saved position in season 1012 makes the page open on that season.
        runBlocking { user.updateHistory(10122, 300, 1500, false).getOrThrow() }
        val vm = DetailViewModel(101)
        // It opens on the season last watched.
        val s = vm.state.await { it.series != null && it.episodes.isNotEmpty() }
        assertEquals(listOf(1011, 1012), s.seasons.map { it.id })
        assertEquals(10121, s.episodes.first().id)
        assertEquals(300, s.resumeFor(10122)?.progressSeconds)
        assertNull(s.resumeFor(10121))
        // The position saved on leaving the player has landed once the page is told to load again.
        val saves = PlayerViewModel.savedOnExit.value
        PlayerViewModel(10122).reportProgressOnExit(347, 1500, false)
        PlayerViewModel.savedOnExit.await { it > saves }
        // The page loads again only when told to.
        vm.load()
        vm.state.await { it.resumeFor(10122)?.progressSeconds == 347 }
        vm.selectSeason(1011)
        vm.state.await { it.episodes.firstOrNull()?.id == 10111 }
        // Toggled twice, the list ends as it began. Each step is checked against the server.
        for (expected in listOf(!s.inWatchlist, s.inWatchlist)) {
            vm.toggleWatchlist()
            vm.state.await { it.inWatchlist == expected }
            assertEquals(expected, runBlocking { user.watchlist().getOrThrow() }.any { it.seriesId == 101 })
        }
    }

    @Test
    fun `sign out leaves the page while the session stands, then ends it`() = runBlocking {
        Backend.signIn("sara@kovi.test", "sara-pass-1")
        var tokenWhenLeaving: String? = null
        // The callback reads the token while leaving, before the session ends.
        signOut({ tokenWhenLeaving = runBlocking { ApiClient.sessionStore().getAccessToken() } })
        assertNotNull(tokenWhenLeaving)
        assertNull(ApiClient.sessionStore().getAccessToken())
    }
}
