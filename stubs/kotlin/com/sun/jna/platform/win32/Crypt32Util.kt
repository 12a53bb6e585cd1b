// Stand-in for JNA's com.sun.jna.platform.win32.Crypt32Util (Windows DPAPI through crypt32.dll),
// which needs Windows. It keeps the two calls SessionStore makes and hands the bytes back
// unchanged, so session.json is stored unprotected on this machine. Test classpath and the
// README's start command only (ahead of jna-platform), never the program's own classes.
package com.sun.jna.platform.win32

/** The two DPAPI calls of [SessionStore][com.meldenor.app.data.local.SessionStore], as identities. */
object Crypt32Util {
    /** Windows protects [data] for the current user; here it comes back as it is. */
    @JvmStatic
    fun cryptProtectData(data: ByteArray): ByteArray = data.copyOf()

    /** Windows unprotects [data]; here it comes back as it is. */
    @JvmStatic
    fun cryptUnprotectData(data: ByteArray): ByteArray = data.copyOf()
}
