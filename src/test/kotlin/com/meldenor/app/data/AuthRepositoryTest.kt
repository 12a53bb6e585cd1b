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
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class AuthRepositoryTest {
    private val server = Backend.start()
    private val store get() = ApiClient.sessionStore()

    private fun <T> Result<T>.code() = (exceptionOrNull() as ApiException).code

    @Test
    fun `sign-up with a one-time code, then password reset and login`() = runBlocking {
        val email = "new${System.nanoTime()}@kovi.test"
        val repo = AuthRepository()
        assertNotNull(repo.signup(email, "first-pass", "ليان").getOrThrow().challengeId)
        repo.resendOtp(email).getOrThrow()
        val code = server.lastOtp(email)!!
        // A wrong code is refused with ok:false in a 200 answer.
        assertEquals("OTP_INVALID", repo.verifyOtp(email, if (code == "000000") "111111" else "000000", null, null).code())
        // The code verifies the account; a new account has no subscription, so no session.
        val noSubscription = repo.verifyOtp(email, code, Platform.deviceId(), "PC").exceptionOrNull() as ApiException
        assertEquals("SUBSCRIPTION_REQUIRED" to SessionNotice.SUBSCRIPTION_REQUIRED, noSubscription.code to noSubscription.message)
        repo.forgotPassword(email).getOrThrow()
        repo.resetPassword(email, server.lastOtp(email)!!, "second-pass").getOrThrow()
        server.setSubscription(email, true)
        assertEquals("INVALID_CREDENTIALS", repo.login(email, "first-pass", Platform.deviceId(), "PC").code())
        repo.login(email, "second-pass", Platform.deviceId(), "PC", force = true).getOrThrow()
        assertEquals(email, store.getUser()?.email)
    }

    @Test
    fun `one session per account, device pairing, logout and the Google stand-in`() = runBlocking {
        Backend.signIn("sara@kovi.test", "sara-pass-1")
        val repo = AuthRepository()
        assertEquals("ALREADY_SIGNED_IN", repo.login("sara@kovi.test", "sara-pass-1", "another-pc", "PC 2").code())

        val pair = repo.pairStart("tv-1", "تلفاز الصالة").getOrThrow()
        assertEquals("pending", repo.pairPoll(pair.code, "tv-1").getOrThrow().status)
        assertEquals("تلفاز الصالة", repo.pairApprove(pair.code).getOrThrow().deviceName)
        // Approved, but this account is signed in on this machine until the new device forces.
        assertEquals("ALREADY_SIGNED_IN", repo.pairPoll(pair.code, "tv-1").code())
        val paired = repo.pairPoll(pair.code, "tv-1", force = true).getOrThrow()
        assertEquals("approved", paired.status)
        assertEquals(paired.accessToken, store.getAccessToken())

        repo.logout()
        assertNull(store.getAccessToken())
        assertEquals("sara@kovi.test", repo.googleSignIn("sara@kovi.test", Platform.deviceId(), "PC").getOrThrow().user?.email)
        assertEquals("sara@kovi.test", store.getUser()?.email)
    }
}
