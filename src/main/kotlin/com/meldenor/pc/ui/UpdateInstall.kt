package com.meldenor.pc.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.meldenor.app.data.api.dto.AppVersionResponse
import com.meldenor.pc.Platform
import kotlin.system.exitProcess

/**
 * Downloads the installer for [release], reporting progress into [progress],
 * launches it and then closes the app so the installer can replace its files.
 *
 * If the download or the launch fails, [working] is cleared, an error is put
 * into [error] and the download page is opened in the browser instead.
 */
internal suspend fun runUpdateInstall(
    release: AppVersionResponse?,
    name: String,
    progress: MutableFloatState,
    window: WindowActions?,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Any throwable from resolving the URL or from the download lands in the catch below. Nothing
    // is launched and the app stays open.
    val file =
        try {
            val url = installerUrl(release)
            downloadInstaller(url, name) { p -> progress.floatValue = p }
        } catch (_: Throwable) {
            // The caller's busy flag is cleared, so the error shows in place of the progress.
            working.value = false
            error.value = "ما كمل التنزيل — فتحنا صفحة التحميل بالمتصفّح، نزّله من هناك وثبّته."
            Platform.openUrl("https://downloads.example/pc")
            return
        }

    // Start the installer before closing, so the app only goes away once
    // the installer is actually running.
    val launched =
        try {
            // Only the file path is passed, so the installer runs with no shell and no arguments.
            // start() returns without waiting for it.
            ProcessBuilder(file.absolutePath).start()
            true
        } catch (_: Throwable) {
            false
        }
    if (!launched) {
        working.value = false
        error.value = "ما قدرنا نشغّل المثبّت — فتحنا صفحة التحميل بالمتصفّح."
        Platform.openUrl("https://downloads.example/pc")
        return
    }

    // Close through the window if it offers a close action, otherwise
    // end the process directly.
    val close = window?.close
    // After close() returns, this function simply ends, and the window owner shuts the app.
    if (close != null) {
        close()
    } else {
        // Status 0 ends the JVM at once, and no code after this runs.
        exitProcess(0)
    }
}
