package com.meldenor.app.data

import com.meldenor.app.data.api.ApiClient
import com.meldenor.app.data.repository.ApiException
import com.meldenor.app.data.repository.AuthRepository
import com.meldenor.app.data.repository.SessionNotice
import com.meldenor.pc.Platform
import com.meldenor.testing.Backend
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking

/**
 * Runs against the Backend test server, whose codes and subscriptions the test reads and sets.
 */
class AuthRepositoryTest {
    /**
     * Started per test instance, and the handle is used for lastOtp and setSubscription.
     */
    private val server = Backend.start()
    private val store get() = ApiClient.sessionStore()

    @Test
    fun `sign-up with a one-time code, then password reset and login`() = runBlocking {
        // The nano time makes the address new on every run, so signup never meets an account from
        // an earlier run.
        val email = "new${System.nanoTime()}@kovi.test"
        val repo = AuthRepository()
        assertNotNull(repo.signup(email, "first-pass", "ليان").getOrThrow().challengeId)
        // After the resend, lastOtp returns the newest code, and that is the one verified below.
        repo.resendOtp(email).getOrThrow()
        // The code verifies the account; a new account has no subscription, so no session.
        val noSubscription = repo.verifyOtp(email, server.lastOtp(email)!!, Platform.deviceId(), "PC").exceptionOrNull() as ApiException
        assertEquals("SUBSCRIPTION_REQUIRED" to SessionNotice.SUBSCRIPTION_REQUIRED, noSubscription.code to noSubscription.message)
        repo.forgotPassword(email).getOrThrow()
        // forgotPassword issued a fresh code, so lastOtp gives the reset code, not the signup
        // code.
        repo.resetPassword(email, server.lastOtp(email)!!, "second-pass").getOrThrow()
        // Login yields a session only for an active subscription.
        server.setSubscription(email, true)
        // force signs in even if this platform has another session.
        repo.login(email, "second-pass", Platform.deviceId(), "PC", force = true).getOrThrow()
        assertEquals(email, store.getUser()?.email)
    }

    @Test
    fun `pairing approval and the Google stand-in`() = runBlocking {
        Backend.signIn("sara@kovi.test", "sara-pass-1")
        val repo = AuthRepository()
        val pair = repo.pairStart("tv-1", "تلفاز الصالة").getOrThrow()
        assertEquals("تلفاز الصالة", repo.pairApprove(pair.code).getOrThrow().deviceName)
        val paired = repo.pairPoll(pair.code, "tv-1", force = true).getOrThrow()
        assertEquals("approved", paired.status)
        // An approved poll stores its access token as the session of this client.
        assertEquals(paired.accessToken, store.getAccessToken())

        // Signed out, so the Google sign-in finds no other session of this platform.
        repo.logout()
        // Only the email is sent, along with this device's id and platform.
        repo.googleSignIn("sara@kovi.test", Platform.deviceId(), "PC").getOrThrow()
        assertEquals("sara@kovi.test", store.getUser()?.email)
    }
}
