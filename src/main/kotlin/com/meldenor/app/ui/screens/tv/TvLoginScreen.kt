/*
 * Shows a sign-in card over a poster mosaic, with all its state held in `LoginModel`. The model's
 * fields are Compose snapshot state, so the composables simply read them and recompose when
 * coroutines update them. There are two paths. The form calls `auth.login`; pairing requests a
 * code with `pairStart` and then polls `pairPoll` until it is approved, expires or fails. Every
 * failure goes through `fail`, which sets the error text and marks the elsewhere case. That case
 * shows a button which repeats whichever path was last active with force. Success on either path
 * calls `onAuthenticated`.
 */
package com.meldenor.app.ui.screens.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldenor.app.data.api.dto.PairStartResponse
import com.meldenor.app.data.repository.ApiException
import com.meldenor.app.data.repository.AuthRepository
import com.meldenor.app.data.repository.SessionNotice
import com.meldenor.app.ui.components.AppTextField
import com.meldenor.app.ui.components.BlinkingCursor
import com.meldenor.app.ui.components.ButtonVariant
import com.meldenor.app.ui.components.Logo
import com.meldenor.app.ui.components.PasswordField
import com.meldenor.app.ui.components.PrimaryButton
import com.meldenor.app.ui.screens.welcome.PosterMosaic
import com.meldenor.app.ui.theme.Cairo
import com.meldenor.app.ui.theme.Ink100
import com.meldenor.app.ui.theme.Ink400
import com.meldenor.app.ui.theme.Ink800
import com.meldenor.app.ui.theme.Red300
import com.meldenor.app.ui.theme.Red500
import com.meldenor.app.ui.theme.SpaceGrotesk
import com.meldenor.app.ui.theme.White
import com.meldenor.pc.Platform
import com.meldenor.pc.ui.BackHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sign-in: e-mail and password, or pairing with a device that is signed in already. When the
 * account is in use elsewhere, it offers to sign in here anyway. Calls [onAuthenticated] once the
 * session is saved.
 */
@Composable
fun TvLoginScreen(onAuthenticated: () -> Unit) {
    val scope = rememberCoroutineScope()
    // `remember` has no keys, so the model keeps the first scope and `onAuthenticated` for as long
    // as this screen stays in composition.
    val model = remember { LoginModel(scope, onAuthenticated) }
    // A message from `SessionNotice` is shown above the form whenever it is non-null.
    val notice by SessionNotice.message.collectAsState()
    // Escape leaves the pairing code for the form.
    if (model.pairCode != null) BackHandler { model.stopPairing() }

    Box(Modifier.fillMaxSize().background(Ink800)) {
        PosterMosaic(Modifier.fillMaxSize())
        Column(
            Modifier
                .align(Alignment.Center)
                .width(440.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Ink800.copy(alpha = 0.92f))
                .border(1.dp, Ink400, RoundedCornerShape(20.dp))
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Logo(34.dp)
            Spacer(Modifier.height(20.dp))
            notice?.let {
                Text(
                    it, color = White, fontSize = 14.sp, fontFamily = Cairo, textAlign = TextAlign.Center,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Red500.copy(alpha = 0.2f))
                        .border(1.dp, Red500.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                        .padding(12.dp),
                )
                Spacer(Modifier.height(16.dp))
            }
            val code = model.pairCode
            // A non-null code switches the card to the pairing panel; clearing it returns to the
            // form.
            if (code != null) PairingPanel(code, model) else SignInForm(model)
            // The same error line serves both panels.
            model.error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = Red300, fontSize = 14.sp, fontFamily = Cairo, textAlign = TextAlign.Center)
            }
            // This button is visible only after `fail` has marked the elsewhere case.
            if (model.elsewhere) {
                Spacer(Modifier.height(12.dp))
                PrimaryButton("الدخول من هنا وإنهاء الجلسة الأخرى", model::signInHereAnyway, variant = ButtonVariant.Secondary, height = 48.dp)
            }
        }
    }
}

@Composable
private fun SignInForm(model: LoginModel) {
    Text("تسجيل الدخول", color = White, fontSize = 22.sp, fontWeight = FontWeight.W900, fontFamily = Cairo)
    Spacer(Modifier.height(18.dp))
    AppTextField(
        "البريد الإلكتروني", model.email, { model.email = it },
        leadingIcon = "mail", placeholder = "name@example.com", ltr = true,
    )
    Spacer(Modifier.height(14.dp))
    PasswordField("كلمة المرور", model.password, { model.password = it })
    Spacer(Modifier.height(22.dp))
    // `busy` only changes the label here; `signIn` itself ignores presses while a request is
    // running.
    PrimaryButton(if (model.busy) "جارٍ الدخول…" else "دخول", { model.signIn() })
    Spacer(Modifier.height(12.dp))
    PrimaryButton("الربط بجهاز مسجَّل الدخول", model::startPairing, variant = ButtonVariant.Ghost, height = 48.dp, leadingIconName = "devices")
}

@Composable
private fun PairingPanel(code: String, model: LoginModel) {
    Text("ربط هذا الجهاز", color = White, fontSize = 22.sp, fontWeight = FontWeight.W900, fontFamily = Cairo)
    Spacer(Modifier.height(10.dp))
    Text(
        "على جهاز مسجَّل الدخول بحسابك افتح «حسابي ← ربط جهاز» وأدخل هذا الرمز:",
        color = Ink100, fontSize = 14.sp, fontFamily = Cairo, textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(16.dp))
    // The code reads left to right, the cursor after it.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(code, color = White, fontSize = 40.sp, fontWeight = FontWeight.W700, fontFamily = SpaceGrotesk, letterSpacing = 6.sp)
            BlinkingCursor(height = 36.dp)
        }
    }
    Spacer(Modifier.height(10.dp))
    // Polling stops on an error (e.g. the account is in use elsewhere) until the user acts.
    if (model.error == null) Text("بانتظار الموافقة…", color = Ink100, fontSize = 13.sp, fontFamily = Cairo)
    Spacer(Modifier.height(18.dp))
    // Back cancels the polling coroutine and hides the code.
    PrimaryButton("رجوع", model::stopPairing, variant = ButtonVariant.Ghost, height = 48.dp)
}

/**
 * The sign-in screen's state and actions. [elsewhere] is set when the server answers that the
 * account is signed in on another device; [signInHereAnyway] then repeats the attempt with force.
 */
internal class LoginModel(
    private val scope: CoroutineScope,
    private val onAuthenticated: () -> Unit,
    private val auth: AuthRepository = AuthRepository(),
) {
    /**
     * All fields are snapshot state, so writes from the launched coroutines update the UI
     * directly.
     */
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var error by mutableStateOf<String?>(null)
    var elsewhere by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var pairCode by mutableStateOf<String?>(null)

    /**
     * Holds the current pairing coroutine; `startPairing` cancels it before launching a new one.
     */
    private var pairJob: Job? = null
    /**
     * Holds the last code response and is not cleared by `stopPairing`. `signInHereAnyway` also
     * requires a visible code, so an old response is not reused after Back.
     */
    private var pairing: PairStartResponse? = null

    /** Sign in with the form's e-mail and password; [force] ends the account's other session. */
    fun signIn(force: Boolean = false) {
        // Prevents a second concurrent login while one is in flight.
        if (busy) return
        // The e-mail must not be blank, but the password only needs to be non-empty. For example,
        // "   " is rejected as an e-mail but accepted as a password.
        error = when {
            email.isBlank() -> "أدخل البريد الإلكتروني."
            password.isEmpty() -> "أدخل كلمة المرور."
            else -> null
        }
        if (error != null) return
        busy = true
        scope.launch {
            // The device id and name are read on the IO dispatcher.
            val (id, name) = device()
            // Only the e-mail is trimmed; the password is sent exactly as typed.
            auth.login(email.trim(), password, id, name, force)
                .onSuccess { elsewhere = false; onAuthenticated() }
                .onFailure(::fail)
            // Reached after both success and failure, which unlocks the button again.
            busy = false
        }
    }

    /** Repeat the last attempt (the form, or the pairing code's approval) with force. */
    fun signInHereAnyway() {
        elsewhere = false
        val shown = pairing
        // A visible code together with its stored response means the last attempt was pairing, so
        // polling is repeated on that same code. Otherwise the form login is repeated.
        if (pairCode != null && shown != null) {
            error = null
            // The earlier loop has already returned, because `pair` returns right after calling
            // `fail`, and `fail` is the only place that sets `elsewhere`.
            pairJob = scope.launch { pair(shown, force = true) }
        } else signIn(force = true)
    }

    /** Show a pairing code and wait until a signed-in device approves it. */
    fun startPairing() {
        // Cancelling first ensures two polling loops never run at once.
        pairJob?.cancel()
        error = null
        elsewhere = false
        pairJob = scope.launch { pair(null, force = false) }
    }

    // Polls [shown] (or a new code) every `interval` seconds; an expired code is replaced.
    private suspend fun pair(shown: PairStartResponse?, force: Boolean) {
        // The outer loop runs once per code; a null `start` means a fresh code must be requested.
        val (id, name) = device()
        var start = shown
        while (true) {
            // If getting a new code fails, the error is shown, the code is hidden and pairing
            // ends.
            val s = start ?: auth.pairStart(id, name).getOrElse { fail(it); pairCode = null; return }
            pairing = s
            pairCode = s.code
            while (true) {
                // The wait is the server's interval in seconds with a minimum of 1. For example,
                // an interval of 5 waits 5000 ms, and 0 or a negative value waits 1000 ms.
                delay(s.interval.coerceAtLeast(1) * 1000L)
                // A poll failure leaves the code on screen with the error shown and stops polling.
                // The user can then go back or force the sign-in.
                val poll = auth.pairPoll(s.code, id, force).getOrElse { fail(it); return }
                // Any status other than "approved" or "expired" simply keeps polling.
                when (poll.status) {
                    "approved" -> { pairCode = null; onAuthenticated(); return }
                    "expired" -> break
                }
            }
            // After an expiry the next pass requests a new code, and `force` carries over
            // unchanged.
            start = null
        }
    }

    /** Leave the pairing code. */
    fun stopPairing() {
        pairJob?.cancel()
        pairCode = null
    }

    /**
     * `elsewhere` becomes true only for an `ApiException` whose code is `ELSEWHERE`; every other
     * failure clears it.
     */
    private fun fail(e: Throwable) {
        elsewhere = (e as? ApiException)?.code == ELSEWHERE
        // A throwable with no message falls back to a fixed sign-in error text.
        error = e.message ?: "تعذّر تسجيل الدخول."
    }

    private suspend fun device() = withContext(Dispatchers.IO) { Platform.deviceId() to Platform.deviceName() }

    companion object {
        /** The server's error code for an account signed in on another device. */
        const val ELSEWHERE = "ALREADY_SIGNED_IN"
    }
}
