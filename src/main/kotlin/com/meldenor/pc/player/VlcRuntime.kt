package com.meldenor.pc.player

import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import com.sun.jna.NativeLibrary
import java.io.File

/**
 * تحميل مكوّنات VLC المُرفقة مع التطبيق. نُوجّه JNA يدوياً إلى
 * مجلد المكتبات، ثم ينشئ [uk.co.caprica.vlcj.factory.MediaPlayerFactory]
 * عند أول استخدام فقط.
 */
object VlcRuntime {
    /**
     * مجلد مكتبات VLC، أو null إن لم يُوجَد فيه libvlc.dll.
     */
    val dir: File? by lazy {
        // المجلد المُرفق داخل التطبيق المُغلَّف أولاً، ثم مجلد التطوير.
        val packaged = System.getProperty("compose.application.resources.dir")
            ?.let { File(it, "vlc") }
        // Relative to the working directory, so it resolves only when launched from the project
        // root.
        val dev = File("appResources/windows/vlc")
        // The packaged folder wins; a folder counts only if it holds libvlc.dll, otherwise the
        // factory reports the missing-library message.
        sequenceOf(packaged, dev)
            .filterNotNull()
            .firstOrNull { File(it, "libvlc.dll").isFile }
    }

    /** سبب فشل التهيئة، أو null. */
    @Volatile private var failure: String? = null

    fun failure(): String? = failure

    /**
     * Built once; a failure is cached as null and never retried, with the reason kept in failure.
     */
    val factory: MediaPlayerFactory? by lazy {
        val vlc = dir
        if (vlc == null) {
            failure = "لم أجد مكتبة التشغيل (VLC) بجانب البرنامج — أعد تثبيته."
            null
        } else {
            runCatching {
                // These paths must be set before the factory loads libvlc, or JNA searches the
                // system paths instead.
                System.setProperty("jna.library.path", vlc.absolutePath)
                NativeLibrary.addSearchPath("libvlc", vlc.absolutePath)
                NativeLibrary.addSearchPath("libvlccore", vlc.absolutePath)
                // يفرض تحميل libvlccore (تبعية libvlc) بمسارها المطلق.
                NativeLibrary.getInstance(File(vlc, "libvlccore.dll").absolutePath)

                // Mutable so arguments from kovi.vlc.args are appended after the defaults.
                val args = mutableListOf(
                    "--quiet",
                    "--no-video-title-show",
                    "--no-snapshot-preview",
                    "--no-osd",
                    "--avcodec-hw=any", // تسريع قدر المستطاع
                    "--network-caching=3000",
                    "--no-sub-autodetect-file", // لا تحمّل VLC ملف ترجمة بجانب الفيلم تلقائياً
                    // يُفضَّل صوت الكوري ثم الياباني ثم الصيني ثم العربي
                    // ثم الإنجليزي كاحتياط أخير؛ ترجمة عربيّة افتراضاً.
                    "--audio-language=kor,jpn,chi,ara,eng",
                    "--sub-language=ara",
                )
                // وسائط إضافية يدوية من خاصية النظام (مثلاً: --vout=direct3d11)
                System.getProperty("kovi.vlc.args")
                    ?.split(' ')
                    ?.filter { it.isNotBlank() }
                    ?.let(args::addAll)

                // Any exception from loading or construction is caught below, turning the factory
                // into null instead of crashing.
                MediaPlayerFactory(*args.toTypedArray())
            }.onFailure {
                failure = "تعذّر تشغيل مكتبة الفيديو: ${it.message}"
            }.getOrNull()
        }
    }
}
