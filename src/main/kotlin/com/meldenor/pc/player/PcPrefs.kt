package com.meldenor.pc.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.meldenor.pc.Platform

import java.io.File

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** تفضيلات المشغّل محفوظة كملف JSON في دليل بيانات المنصّة، تُكتب عند التغيّر فقط. */
internal object PcPrefs {
    /**
     * Unknown keys in the file are ignored instead of failing the load.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val file = File(Platform.dataDir, "player.json")
    var value by mutableStateOf(load()); private set

    /**
     * A missing or unreadable file falls back to default preferences.
     */
    private fun load(): PcPlayerPrefs = runCatching {
        json.decodeFromString<PcPlayerPrefs>(file.readText())
    }.getOrDefault(PcPlayerPrefs())

    /**
     * Serialises the read-modify-write and the shared temp file across threads.
     */
    @Synchronized
    fun update(change: (PcPlayerPrefs) -> PcPlayerPrefs) {
        val next = change(value)
        // An unchanged value skips the disk write.
        if (next == value) return
        value = next
        // الكتابة إلى ملف مؤقت ثم إعادة تسميته فوق الملف الأصلي
        runCatching {
            file.parentFile.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(json.encodeToString(next))
            // إن فشلت إعادة التسمية يُحذف الملف القديم ثم تُعاد المحاولة
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        }
    }
}
