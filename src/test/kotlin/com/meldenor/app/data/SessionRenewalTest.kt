package com.meldenor.app.data

import androidx.compose.ui.ImageComposeScene
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.meldenor.app.data.api.ApiClient
import com.meldenor.app.data.api.ContentApi
import com.meldenor.app.data.api.SessionIdentity
import com.meldenor.app.data.api.dto.LoginRequest
import com.meldenor.app.data.local.HomeCache
import com.meldenor.app.data.repository.ApiException
import com.meldenor.app.data.repository.ContentRepository
import com.meldenor.app.data.repository.SessionNotice
import com.meldenor.app.data.repository.UpdateSignal
import com.meldenor.app.data.repository.UserRepository
import com.meldenor.pc.Platform
import com.meldenor.pc.ui.PcApp
import com.meldenor.testing.Backend
import java.io.File
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit

/** The client's rules under the repositories: errors, session renewal, update wall, home cache. */
class SessionRenewalTest {
    /**
     * Each test instance starts the server, and its clock and switches are shared with other
     * tests.
     */
    private val server = Backend.start()
    private val store get() = ApiClient.sessionStore()

    /**
     * Five seconds past the token lifetime, so both tokens count as expired.
     */
    private fun expireTokens() = server.advanceClock(server.tokenTtlSeconds + 5)

    /**
     * A successful result fails the test here, since the null cast throws.
     */
    private fun <T> Result<T>.code() = (exceptionOrNull() as ApiException).code

    /**
     * The clock offset and the notice are shared state, so every test gives them back clean.
     */
    @AfterTest
    fun reset() {
        server.clockOffsetMs = 0
        SessionNotice.message.value = null
    }

    @Test
    fun `an unreachable server reads as a network error`() = runBlocking {
        // Port 0 takes a free port, and closing the socket leaves nothing listening there, so the
        // call is refused.
        val closed = ServerSocket(0).use { it.localPort }
        val api = Retrofit.Builder().baseUrl("http://127.0.0.1:$closed/")
            .addConverterFactory(ApiClient.json.asConverterFactory("application/json".toMediaType()))
            .build().create(ContentApi::class.java)
        // The repository is given this API directly, so the app's own client is not involved.
        val e = ContentRepository(api).home().exceptionOrNull() as ApiException
        assertEquals("NET" to "تعذّر الوصول إلى الخادم. تحقق من اتصالك ثم أعد المحاولة.", e.code to e.message)
    }

    @Test
    fun `an expired token is renewed and the call replayed`() = runBlocking {
        Backend.signIn("sara@kovi.test", "sara-pass-1")
        val before = store.getTokenSnapshot()
        expireTokens()
        assertTrue(ContentRepository().series(101).isSuccess)
        val after = store.getTokenSnapshot()
        // Renewal rotates the refresh token.
        assertNotEquals(before.refreshToken, after.refreshToken)
        // The new access token must still belong to the same session.
        assertTrue(SessionIdentity.same(before.accessToken, after.accessToken!!))
    }

    @Test
    fun `an unavailable renewal keeps the session`() = runBlocking {
        Backend.signIn("sara@kovi.test", "sara-pass-1")
        // Exactly one renewal fails, so the call after it renews normally.
        server.refreshOutages = 1
        expireTokens()
        // The failed renewal surfaces as TOKEN_EXPIRED, and the tokens are kept.
        assertEquals("TOKEN_EXPIRED", UserRepository().me().code())
        assertNotNull(store.getAccessToken())
        assertTrue(UserRepository().me().isSuccess)
    }

    /**
     * Runs the window's app signed in, then [endSession] and a call of the app's: the notice that
     * Login shows once the session is cleared.
     */
    private fun noticeOnceSignedOut(endSession: () -> Unit): String? {
        // The real app is composed off screen, so its own session handling reacts to the end.
        val scene = ImageComposeScene(800, 600) { PcApp(startSignedIn = true) }
        try {
            var nanos = 0L
            // Each frame moves scene time by 100 ms and sleeps 50 ms, so background work can run
            // between frames. Ten frames make one second of scene time.
            fun frames(n: Int) = repeat(n) { scene.render(nanos); nanos += 100_000_000L; Thread.sleep(50) }
            frames(10)
            endSession()
            // This call is what meets the refusal and clears the session.
            assertTrue(runBlocking { UserRepository().me() }.isFailure)
            assertNull(runBlocking { store.getAccessToken() })
            // More frames let the app observe the cleared session before the notice is read.
            frames(10)
            return SessionNotice.message.value
        } finally {
            scene.close()
        }
    }

    @Test
    fun `a session ended elsewhere or by the subscription returns to Login with its notice`() {
        // Another device signs in with force: this one's next call and renewal are refused.
        Backend.signIn("sara@kovi.test", "sara-pass-1")
        val elsewhere = noticeOnceSignedOut {
            // The login goes through refreshApi with another device id and force, so this client's
            // session is not touched.
            runBlocking { ApiClient.refreshApi.login(LoginRequest("sara@kovi.test", "sara-pass-1", "another-pc", "PC 2", force = true)) }
        }
        assertEquals("تم تسجيل الخروج لأنك دخلت من مكان آخر", elsewhere)
        // Cleared so the subscription case below reads only its own notice.
        SessionNotice.message.value = null
        // Leaves no other device's session to the next tests.
        Backend.signIn("sara@kovi.test", "sara-pass-1")

        // An ended subscription: the renewal's 403 verdict sets the server's notice, and it stands.
        Backend.signIn("omar@kovi.test", "omar-pass-1")
        val ended = noticeOnceSignedOut {
            // The subscription is ended first, then the tokens expire, so the next call must renew
            // and is refused.
            server.setSubscription("omar@kovi.test", false)
            expireTokens()
        }
        assertEquals(SessionNotice.SUBSCRIPTION_ENDED, ended)
    }

    @Test
    fun `a version below the minimum raises the update wall`() = runBlocking {
        val min = server.minVersionCode
        // 1005 is above the app's own code, and 1004 below it must also report mustUpdate.
        server.minVersionCode = 1005
        try {
            assertEquals("APP_UPDATE_REQUIRED", ContentRepository().ads("pc").code())
            assertTrue(UpdateSignal.required.value)
            assertTrue(ContentRepository().appVersion(1004).getOrThrow().mustUpdate)
        } finally {
            server.minVersionCode = min
            // The wall flag is shared state, so it is lowered whatever the outcome.
            UpdateSignal.required.value = false
        }
    }

    @Test
    fun `the home cache keeps one file per account and drops a stale one`() = runBlocking {
        val sara = Backend.signIn("sara@kovi.test", "sara-pass-1")
        val home = ContentRepository().home().getOrThrow()
        HomeCache.write(sara.id, home)
        assertEquals(home, HomeCache.read(sara.id))
        val omar = Backend.signIn("omar@kovi.test", "omar-pass-1")
        // Signing in as another account makes the previous account's cache unreadable.
        assertNull(HomeCache.read(sara.id))
        HomeCache.write(omar.id, home)
        val files = listOf(sara.id, omar.id).map { File(Platform.dataDir, "home_cache_$it.json") }
        assertTrue(files.all { it.isFile })

        Backend.signIn("sara@kovi.test", "sara-pass-1")
        // Dated eight days back, which is 691,200,000 ms, older than the cache accepts.
        files[0].setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000)
        assertNull(HomeCache.read(sara.id))
        Backend.signOut()
        // Signing out deletes the stale file of the account that was signed in.
        assertFalse(files[0].exists())
    }
}
