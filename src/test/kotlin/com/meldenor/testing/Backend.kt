package com.meldenor.testing

import com.meldenor.app.data.api.ApiClient
import com.meldenor.app.data.api.dto.UserDto
import com.meldenor.app.data.repository.AuthRepository
import com.meldenor.pc.Platform
import com.meldenor.stub.ApiServer
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * The replacement API server (stubs/) for the tests of one JVM: [start] runs it once on a free
 * loopback port and points the client at it; [signIn]/[signOut] go through the real
 * AuthRepository. The demo accounts are in stubs/catalog.json; none starts subscribed.
 */
object Backend {
    /**
     * Volatile, so `server` can read it without the lock. start() holds the lock and checks it
     * again.
     */
    @Volatile private var running: ApiServer? = null

    /** The running server, for its test hooks (lastOtp, setSubscription, advanceClock, minVersionCode…). */
    val server: ApiServer get() = running ?: start()

    /**
     * Starts the server and sets `kovi.api.base` before ApiClient is first touched, then calls
     * ApiClient.init() with the session of this JVM's run cleared. Later calls return the same server.
     */
    @Synchronized
    fun start(): ApiServer {
        running?.let { return it }
        val s = ApiServer.start()
        System.setProperty("kovi.api.base", s.baseUrl)
        // A session left by an earlier run belongs to an earlier server.
        File(Platform.dataDir, "session.json").delete()
        // If ApiClient was loaded before the property was set, its BASE_URL differs. The run stops
        // here instead of calling another address.
        check(ApiClient.BASE_URL == s.baseUrl) {
            "ApiClient was used before Backend.start(): it points at ${ApiClient.BASE_URL}"
        }
        ApiClient.init()
        // Set only after init has run, so a failed start leaves it null and the next call tries
        // again.
        running = s
        return s
    }

    /**
     * Starts [email]'s subscription (the server's test hook), then signs it in from this machine's
     * device id, ending a session of another device.
     */
    fun signIn(email: String, password: String): UserDto = runBlocking {
        // The subscription is started first, because the stub server refuses a sign-in without one
        // (SUBSCRIPTION_REQUIRED).
        start().setSubscription(email, true)
        // force = true ends a live session of another device instead of failing with
        // ALREADY_SIGNED_IN.
        val tokens = AuthRepository().login(email, password, Platform.deviceId(), Platform.deviceName(), force = true).getOrThrow()
        checkNotNull(tokens.user)
    }

    /** Signs out through AuthRepository (server logout, session and home cache cleared). */
    fun signOut() = runBlocking { AuthRepository().logout() }
}
