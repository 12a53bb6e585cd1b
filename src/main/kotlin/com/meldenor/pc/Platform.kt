package com.meldenor.pc

import java.awt.Desktop
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.security.MessageDigest
import java.util.UUID

/** The desktop equivalents of what the phone target gets from the Android SDK. */
object Platform {
    /** %AppData%\KOVI, or ~/.kovi/KOVI where APPDATA isn't set; created on first use. */
    val dataDir: File by lazy {
        // An APPDATA that is set but empty still wins over the home-directory fallback.
        val base = System.getenv("APPDATA")?.let(::File) ?: File(System.getProperty("user.home"), ".kovi")
        // mkdirs runs once, on first access, and its failure is ignored.
        File(base, "KOVI").apply { mkdirs() }
    }

    /** A stable id for this machine: a hash of the Windows MachineGuid, or else a random
     *  id saved in dataDir so it stays the same across launches. */
    fun deviceId(): String {
        val saved = File(dataDir, "device.id")
        // Any failure to run reg, or output without a 36-character GUID, falls through to the
        // saved id.
        val guid = runCatching {
            val key = "HKLM\\SOFTWARE\\Microsoft\\Cryptography"
            val p = ProcessBuilder("reg", "query", key, "/v", "MachineGuid")
                .redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            p.waitFor()
            Regex("""MachineGuid\s+REG_SZ\s+([0-9a-fA-F-]{36})""").find(out)?.groupValues?.get(1)
        }.getOrNull()
        // The prefix keeps the hash specific to this app; 32 hex chars are the first 16 bytes of
        // the digest.
        if (guid != null) return "pc-" + MessageDigest.getInstance("SHA-256")
            .digest("kovi-pc:$guid".toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
        // A blank saved file counts as absent and gets a new id.
        if (saved.isFile) saved.readText().trim().ifBlank { null }?.let { return it }
        return ("pc-" + UUID.randomUUID().toString().replace("-", "")).also { saved.writeText(it) }
    }

    /**
     * Capped at 60 characters; "PC" is used when both lookups fail.
     */
    fun deviceName(): String =
        (System.getenv("COMPUTERNAME") ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: "PC")
            .take(60)

    fun openUrl(url: String) {
        // Failures, including no desktop support or a malformed URL, are dropped.
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }
}
