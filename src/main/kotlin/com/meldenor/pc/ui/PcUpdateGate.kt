package com.meldenor.pc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meldenor.app.data.api.dto.AppVersionResponse
import com.meldenor.app.data.repository.ContentRepository
import com.meldenor.app.data.repository.UpdateSignal
import com.meldenor.app.ui.components.ButtonVariant
import com.meldenor.app.ui.components.Logo
import com.meldenor.app.ui.components.PrimaryButton
import com.meldenor.app.ui.theme.Cairo
import com.meldenor.app.ui.theme.Ink100
import com.meldenor.app.ui.theme.Ink200
import com.meldenor.app.ui.theme.Ink500
import com.meldenor.app.ui.theme.Ink800
import com.meldenor.app.ui.theme.Red300
import com.meldenor.app.ui.theme.Red500
import com.meldenor.app.ui.theme.White
import com.meldenor.pc.BuildInfo

import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit

import kotlin.system.exitProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

private const val PC_PAGE = "https://download.example/pc"
/**
 * 30 × 60 × 1000 = 1,800,000 ms, i.e. 30 minutes.
 */
private const val CHECK_EVERY_MS = 30L * 60 * 1000

/**
 * PC release gate. Polls for a newer release and shows the update screen: forced when the
 * server marks the installed version `must_update` or the update signal is raised, and a
 * dismissable offer for an optional update. Failed checks leave the app usable.
 */
@Composable
fun PcUpdateGate(content: @Composable () -> Unit) {
    val repo = remember { ContentRepository() }
    var release by remember { mutableStateOf<AppVersionResponse?>(null) }
    var banner by remember { mutableStateOf<AppVersionResponse?>(null) }
    val forcedFromAuth by UpdateSignal.required.collectAsState()
    LaunchedEffect(Unit) {
        // Only the first successful check may offer an optional update.
        var first = true
        // Loops for the gate's lifetime. A failed check only waits for the next round and keeps
        // the last release.
        while (true) {
            repo.appVersion(BuildInfo.VERSION_CODE).onSuccess { r ->
                release = r
                // first flips only inside onSuccess. If the first check fails, the next successful
                // one can still offer the banner.
                if (first && r.updateAvailable && !r.mustUpdate) banner = r
                first = false
            }
            delay(CHECK_EVERY_MS)
        }
    }
    // When the update flag is raised, re-fetch so the forced screen has the release details.
    LaunchedEffect(forcedFromAuth) {
        // Only raising the signal fetches. Until the fetch succeeds, the forced screen shows with
        // release still null.
        if (forcedFromAuth) repo.appVersion(BuildInfo.VERSION_CODE).onSuccess { release = it }
    }
    // The forced screen takes precedence over the optional banner.
    val mustUpdate = (release?.mustUpdate == true) || forcedFromAuth
    when {
        // onLater does nothing here, because the forced screen offers closing the app instead of
        // later.
        mustUpdate -> UpdateScreen(release, forced = true, onLater = {})
        banner != null -> UpdateScreen(banner, forced = false, onLater = { banner = null })
        else -> content()
    }
}

@Composable
fun UpdateScreen(
    release: AppVersionResponse?,
    forced: Boolean,
    onLater: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val windowActions = LocalWindowActions.current
    // State objects, so runUpdateInstall can write to them too.
    val progressState = remember { mutableFloatStateOf(0f) }
    val downloadingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var progress by progressState
    var downloading by downloadingState
    var error by errorState
    // Blank when no release is known yet, for example when forced by the signal before a check
    // succeeded. The version line is then hidden.
    val name = release?.latestVersionName.orEmpty()

    Box(Modifier.fillMaxSize().background(Ink800).padding(28.dp), contentAlignment = Alignment.Center) {
        Column(Modifier.width(420.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Logo's height is 1.1 x its size: 30dp high.
            Logo(size = 30.dp / 1.1f)
            Spacer(Modifier.height(26.dp))
            Text(
                if (forced) "لازم تحدّث KOVI" else "في نسخة جديدة من KOVI",
                color = White, fontSize = 22.sp, fontFamily = Cairo, fontWeight = FontWeight.W900,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                release?.notes?.takeIf { it.isNotBlank() }
                    ?: if (forced) "هذه النسخة لم تعد تعمل — حدّثها لتكمل المشاهدة. حسابك وإعداداتك تبقى كما هي."
                    else "فيها تحسينات وإصلاحات. التحديث يأخذ دقيقة، وحسابك وإعداداتك تبقى كما هي.",
                color = Ink100, fontSize = 14.sp, fontFamily = Cairo, textAlign = TextAlign.Center,
            )
            if (name.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text("الإصدار $name", color = Ink200, fontSize = 12.sp, fontFamily = Cairo)
            }
            Spacer(Modifier.height(26.dp))

            if (downloading) {
                // Download progress (the installer is fetched to the temp directory).
                Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(Ink500)) {
                    // coerceIn keeps the fill fraction within 0..1.
                    Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight().clip(RoundedCornerShape(4.dp)).background(Red500))
                }
                Spacer(Modifier.height(8.dp))
                // Progress stays 0 when the length is unknown, so the label then has no
                // percentage. 0.427 shows 42%.
                val pct = if (progress > 0f) "جاري التنزيل ${(progress * 100).toInt()}%" else "جاري التنزيل…"
                Text(pct, color = Ink100, fontSize = 13.sp, fontFamily = Cairo)
            } else {
                // The state is reset before launching, so a retry after an error starts from an
                // empty bar with no message.
                PrimaryButton("حدّث الآن", onClick = {
                    error = null
                    downloading = true
                    progress = 0f
                    scope.launch {
                        // Download, check and launch the installer, then close; on failure it says
                        // so and opens the download page.
                        runUpdateInstall(release, name, progressState, windowActions, downloadingState, errorState)
                    }
                })
                Spacer(Modifier.height(10.dp))
                if (forced) {
                    PrimaryButton("إغلاق KOVI", onClick = {
                        // Close through the window actions; exit the process if none are available.
                        windowActions?.close() ?: exitProcess(0)
                    }, variant = ButtonVariant.Ghost)
                } else {
                    PrimaryButton("لاحقاً", onClick = onLater, variant = ButtonVariant.Ghost)
                }
            }
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = Red300, fontSize = 13.sp, fontFamily = Cairo, textAlign = TextAlign.Center)
            }

            // Installed version footer.
            Spacer(Modifier.height(18.dp))
            Text("إصدارك الحالي ${BuildInfo.VERSION_NAME}", color = Ink200, fontSize = 11.sp, fontFamily = Cairo)
        }
    }
}

/**
 * The installer to download: the release's `apkUrl` resolved against the site origin.
 * Falls back to the PC download page when it is missing, blank or cannot be resolved.
 */
fun installerUrl(release: AppVersionResponse?): String {
    val raw = release?.apkUrl?.takeIf { it.isNotBlank() } ?: return PC_PAGE
    return runCatching {
        // A relative apkUrl resolves against the origin and an absolute one is kept as is. A
        // malformed one makes URI throw, which falls back to the page.
        URI("https://download.example/").resolve(raw).toString()
    }.getOrDefault(PC_PAGE)
}

/**
 * Downloads [url] to [File]`(temp, "KOVI-update/KOVI-Setup-<version>.exe")`, reporting
 * 0..1 progress on the main thread, then checks the file: it must be at least 5 MB and
 * start with the `MZ` PE magic. A failed check throws an `IOException`. Runs on IO.
 */
suspend fun downloadInstaller(
    url: String,
    version: String,
    onProgress: (Float) -> Unit,
): File = withContext(Dispatchers.IO) {
    val dir = File(System.getProperty("java.io.tmpdir"), "KOVI-update").apply {
        mkdirs()
    }
    // Earlier downloads are removed so only the new installer remains. A failed delete is ignored.
    dir.listFiles()?.forEach { f -> f.delete() } // remove earlier downloads
    // The version comes from the server; keep only digits and dots so it cannot change the path.
    val safeVersion = version.filter { it.isDigit() || it == '.' }.ifBlank { "update" }
    val out = File(dir, "KOVI-Setup-$safeVersion.exe")
    // A new client per download. The read timeout applies to each read, not to the whole transfer.
    val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    // execute() blocks, which is why the body runs on Dispatchers.IO. use closes the response on
    // every path, including throws.
    client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
        val body = resp.body ?: throw IOException("empty body")
        // contentLength is -1 when the server sends no length. Then no progress is reported and
        // the short-read check is skipped.
        val total = body.contentLength()
        var done = 0L
        body.byteStream().use { input ->
            out.outputStream().use { output ->
                val buf = ByteArray(256 * 1024)
                while (true) {
                    ensureActive() // honor cancellation mid-download
                    val n = input.read(buf)
                    if (n < 0) break
                    output.write(buf, 0, n)
                    done += n
                    if (total > 0) {
                        val p = done.toFloat() / total
                        // Each chunk switches to Main for the callback. With a 256 KB buffer, a 50
                        // MB file makes at least 200 such calls.
                        withContext(Dispatchers.Main) { onProgress(p) }
                    }
                }
            }
        }
        // Truncated-body guard: the whole file must have arrived.
        if (total > 0 && done != total) throw IOException("short read $done/$total")
    }
    // Verify: size floor + PE ("MZ") magic.
    val head = out.inputStream().use { it.readNBytes(2) }
    // 5 MB is 5,242,880 bytes. A file shorter than two bytes yields a short head and fails the
    // magic comparison.
    val looksValid = out.length() >= 5L * 1024 * 1024 && head.contentEquals(byteArrayOf('M'.code.toByte(), 'Z'.code.toByte()))
    if (!looksValid) {
        // A rejected file is deleted before throwing, so it cannot be launched later.
        out.delete()
        throw IOException("not an installer")
    }
    out
}
