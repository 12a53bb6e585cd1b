package com.meldenor.pc.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import uk.co.caprica.vlcj.media.TrackType
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.base.callback.AudioCallback
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

/**
 * مشغّل VLC مدمَج داخل نوافذ كوفي. كل العمل على عامل واحد وعبر الطابور، مع
 * حراسة من الإقفال المكرر.
 *
 * Playback state observable from Compose, driven by vlcj's events.
 */
class PcMediaPlayer {

    val frames = VideoFrames()

    private val player: EmbeddedMediaPlayer? =
        VlcRuntime.factory?.mediaPlayers()?.newEmbeddedMediaPlayer()
            ?.also { it.videoSurface().set(frames.surface) }

    /**
     * A single thread keeps every libVLC call in submission order, including release after all
     * earlier tasks.
     */
    private val worker = ScheduledThreadPoolExecutor(1) { r ->
        Thread(r, "kovi-player").apply { isDaemon = true }
    }.apply { executeExistingDelayedTasksAfterShutdownPolicy = false }

    @Volatile private var released = false
    private val refreshQueued = AtomicBoolean(false)

    var position by mutableStateOf(0L); private set
    var duration by mutableStateOf(0L); private set
    var playing by mutableStateOf(false); private set
    var buffering by mutableStateOf(true); private set
    var ended by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(VlcRuntime.failure()); private set
    var volume by mutableStateOf(100); private set
    var muted by mutableStateOf(false); private set
    var rate by mutableStateOf(1f); private set
    var audioTracks by mutableStateOf<List<PlayerTrack>>(emptyList()); private set
    var audioTrack by mutableStateOf(-1); private set
    var embeddedSubtitles by mutableStateOf<List<PlayerTrack>>(emptyList()); private set
    var embeddedSubtitle by mutableStateOf(-1); private set

    /** عدد مرات التوقف للتخزين أثناء التشغيل، بعد الثواني الأولى من الفتح. */
    var stalls by mutableStateOf(0); private set

    /**
     * سرعة الخط المقيسة (كيلوبت/ثانية) من البايتات المقروءة في أول ثوانٍ بعد الفتح.
     * No polling loop: this fires for a few seconds while a file opens and
     * stops on its own.
     */
    var measuredKbps by mutableStateOf(0); private set

    /** سرعة التشغيل المختارة، تُحفظ في التفضيلات عند الخروج. */
    val playbackSpeed: Float get() = rate

    /** يملأ الإطار الشاشة مع قصّ الحواف بدل أن يظهر كاملاً. */
    var cinemaMode by mutableStateOf(false)

    /** تُعاد الحلقة من أولها عند انتهائها بدل الانتقال إلى التالية. */
    var repeatOne by mutableStateOf(false)

    /** مضاعِف (0..1) يخفض صوت VLC دون أن يغيّر المستوى المعروض. */
    var guardGain = 1f
        set(value) {
            val v = value.coerceIn(0f, 1f)
            if (field == v) return
            field = v
            // The shown volume stays unchanged; VLC gets it scaled, e.g. volume 120 with gain 0.5
            // sends 60.
            player?.audio()?.setVolume(Math.round(volume * v))
        }

    @Volatile private var openedAt = 0L
    /** For estimatedPosition: times arrive in the past, drawing happens now. */
    @Volatile private var positionAt = 0L
    @Volatile var reportedTime = 0L
        private set
    @Volatile var timeEvents = 0L
        private set
    /**
     * Incremented on each open(); byte-rate sampling left over from an
     * earlier open stops once it changes.
     */
    @Volatile private var openToken = 0L
    /** From open() until its media plays; a seek made meanwhile waits in [seekOnStart] (or -1). */
    @Volatile private var opening = false
    @Volatile private var seekOnStart = -1L

    init {
        player?.events()?.addMediaPlayerEventListener(object : MediaPlayerEventAdapter() {
            override fun playing(mediaPlayer: MediaPlayer) {
                playing = true
                buffering = false
                ended = false
                opening = false
                val seek = seekOnStart
                if (seek >= 0L) { seekOnStart = -1L; later { it.controls().setTime(seek) } }
                queueRefresh()
            }

            override fun paused(mediaPlayer: MediaPlayer) {
                playing = false
            }

            override fun stopped(mediaPlayer: MediaPlayer) {
                playing = false
            }

            override fun finished(mediaPlayer: MediaPlayer) {
                playing = false
                ended = true
            }

            override fun error(mediaPlayer: MediaPlayer) {
                playing = false
                buffering = false
                error = "\u062a\u0639\u0630\u0651\u0631 \u062a\u0634\u063a\u064a\u0644 \u0647\u0630\u0627 \u0627\u0644\u0645\u0644\u0641 \u2014 \u0642\u062f \u064a\u0643\u0648\u0646 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0627\u0646\u0642\u0637\u0639."
            }

            override fun buffering(mediaPlayer: MediaPlayer, newCache: Float) {
                // Cache below 100 counts as buffering; reaching 100 clears it.
                val now = newCache < 100f
                // يُحسب التوقف فقط إن بدأ أثناء تشغيل فعلي وبعد استقرار الفتح
                if (now && !buffering && playing && position > 3000L &&
                    System.currentTimeMillis() - openedAt > 8000L
                ) {
                    stalls++
                }
                buffering = now
            }

            override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) {
                position = newTime
                positionAt = System.currentTimeMillis()
                reportedTime = newTime
                timeEvents++
            }

            override fun lengthChanged(mediaPlayer: MediaPlayer, newLength: Long) {
                duration = newLength
            }

            override fun elementaryStreamAdded(mediaPlayer: MediaPlayer, type: TrackType, id: Int) {
                queueRefresh()
            }

            override fun volumeChanged(mediaPlayer: MediaPlayer, volume: Float) {
                // أثناء الخفض لا يُنقل صوت VLC إلى المستوى المعروض
                // Negative volumes are ignored; vlcj's 0 to 1 scale becomes 0 to 100 here.
                if (volume >= 0f && guardGain >= 1f) {
                    this@PcMediaPlayer.volume = Math.round(volume * 100)
                }
            }

            override fun muted(mediaPlayer: MediaPlayer, muted: Boolean) {
                this@PcMediaPlayer.muted = muted
            }
        })
    }

    /** مسارات الترجمة المضمّنة العربية، عدا مسارات forced. */
    val arabicEmbedded: List<PlayerTrack>
        get() = embeddedSubtitles.filter { it.isArabic() && !it.label.contains("forced", true) }

    val available: Boolean get() = player != null

    /** Runs the task on the worker, in order; its failures are ignored. */
    private fun later(task: (EmbeddedMediaPlayer) -> Unit) {
        val p = player ?: return
        try {
            // The released check runs on the worker, so tasks queued before release() but run
            // after it never touch a freed player; runCatching keeps one failing task from killing
            // the thread.
            worker.execute { if (!released) runCatching { task(p) } }
        } catch (_: RejectedExecutionException) {
            // أُقفِل المشغّل تواً
        }
    }

    private fun queueRefresh() {
        // At most one refresh is pending at a time; the flag is cleared before refreshing, so a
        // track added during the refresh queues another pass instead of being lost.
        if (refreshQueued.compareAndSet(false, true)) {
            later { refreshQueued.set(false); refreshTracks(it) }
        }
    }

    /** يفتح مصدراً جديداً عند الموضع المطلوب (ملي ثانية). */
    fun open(url: String, startMs: Long) {
        this.url = url
        error = null
        ended = false
        buffering = true
        stalls = 0
        position = startMs
        reportedTime = startMs
        opening = true
        userPickedSubtitle = null
        openedAt = System.currentTimeMillis()
        measuredKbps = 0
        // Each open gets a fresh token, which stops the line measurement of any previous source.
        // Incremented on the calling thread before any task is queued, so samples from an earlier
        // open see the change.
        openToken++
        val token = openToken
        // Runs on the worker so play() follows any earlier queued task, including a previous open.
        later { p ->
            // يُطفأ المسار المضمّن عند كل مصدر جديد
            dropEmbeddedSubtitle(p)
            // The start time is sent in seconds with a dot decimal whatever the default locale:
            // 90500 ms becomes ":start-time=90.500".
            p.media().play(url, ":start-time=%.3f".format(Locale.US, startMs / 1000.0), ":http-reconnect")
            // The chosen speed is applied again because new media starts at normal rate.
            // The speed is read when the task runs, so a setSpeed call made before then is still
            // applied to the new media.
            if (rate != 1f) p.controls().setRate(rate)
        }
        measureLine(token)
    }

    /**
     * يأخذ عيّنة من البايتات المقروءة كل ثانية حتى الثانية 15، ثم يحسب أعلى معدّل
     * بين عيّنتين تفصلهما 1.8 ثانية على الأقل. يتوقف إن فُتح مصدر آخر.
     */
    private fun measureLine(token: Long) {
        val samples = ArrayList<Pair<Long, Long>>()
        // Delays of 1 to 15 seconds; the pass with k == 15 is the last one and the only one that
        // computes the rate.
        for (k in 1 until 16) {
            try {
                worker.schedule(Runnable {
                    // Samples from an earlier open are dropped because open() bumps openToken; the
                    // list is touched only on the single worker thread, so it needs no lock.
                    if (released || token != openToken) return@Runnable
                    val p = player ?: return@Runnable
                    val read = runCatching { p.media().info().statistics()?.inputBytesRead() }.getOrNull()
                        ?: return@Runnable
                    // inputBytesRead is treated as an unsigned 32-bit count, so the mask keeps a
                    // wrapped negative int from producing a negative sample; a counter that wraps
                    // inside the window still yields bytes <= 0 and that pair is skipped.
                    samples.add(System.nanoTime() to (read.toLong() and 0xffffffffL))
                    // The rate is computed only on the fifteenth tick; if that tick bails out
                    // early, measuredKbps stays 0 for this source.
                    if (k == 15) {
                        var best = 0L
                        // Every pair of samples is compared, not only neighbours, so one slow second
                        // between fast ones does not pull the result down.
                        for (i in samples.indices) {
                            for (j in i + 1 until samples.size) {
                                val seconds = (samples[j].first - samples[i].first) / 1e9
                                val bytes = samples[j].second - samples[i].second
                                if (seconds >= 1.8 && bytes > 0L) {
                                    // Bytes to kilobits per second: 450,000 bytes over 2.0 s gives
                                    // 450000 * 8 / 1000 / 2.0 = 1800 kbps; only pairs at least 1.8
                                    // s apart count, so one-second jitter cannot inflate the peak.
                                    best = maxOf(best, (bytes * 8 / 1000 / seconds).toLong())
                                }
                            }
                        }
                        if (best > 0L) measuredKbps = best.toInt()
                    }
                }, k.toLong(), TimeUnit.SECONDS)
            } catch (_: RejectedExecutionException) {
                // Once the worker is shut down no later sample can run, so scheduling the rest is
                // pointless.
                return
            }
        }
    }

    /** يُعيد فتح المصدر الحالي، أو مصدراً جديداً، من الموضع الحالي. */
    fun reopen(newUrl: String? = null) {
        val target = newUrl ?: url ?: return
        open(target, position.coerceAtLeast(0))
    }

    private var url: String? = null

    /** Finished plays from the start. */
    fun togglePause() {
        if (ended) { url?.let { open(it, 0L) }; return }
        val p = player ?: return
        // The flag is flipped here before VLC confirms, so the UI updates at once; the playing and
        // paused events then set the final value.
        playing = !playing
        p.controls().setPause(!playing)
    }

    fun pause() {
        player?.controls()?.setPause(true)
    }

    fun play() {
        if (ended) { url?.let { open(it, 0L) }; return }
        player?.controls()?.setPause(false)
    }

    fun seekTo(ms: Long) {
        val p = player ?: return
        // Seeks stop one second before the end so they do not land on the finish event; with an
        // unknown duration there is no upper bound, and a duration under one second clamps to 0.
        val end = if (duration > 0) duration - 1_000 else Long.MAX_VALUE
        val target = ms.coerceIn(0, end.coerceAtLeast(0))
        // After the end the media has to be opened again, since setTime on a finished player does
        // not resume playback.
        if (ended) { url?.let { open(it, target) }; return }
        // Until the opened media plays, libVLC lets its start time win over a seek: keep it for then.
        if (opening) seekOnStart = target else p.controls().setTime(target)
        // The cache refills after a seek: that is no stall of the line, so counting waits as after an open.
        openedAt = System.currentTimeMillis()
        position = target
        positionAt = System.currentTimeMillis()
    }

    /** الموضع مُقدَّراً بين أحداث VLC، بتقدّم لا يتجاوز ثانية واحدة. */
    fun estimatedPosition(now: Long): Long {
        val base = position
        if (playing && !buffering && positionAt != 0L) {
            // The estimate moves ahead by elapsed time scaled by the rate and never more than 1000
            // ms, so a late time event cannot make it jump far ahead.
            val ahead = ((now - positionAt) * rate).toLong().coerceIn(0L, 1000L)
            return base + ahead
        }
        // Before any time event, or when paused or buffering, the last reported position is
        // returned as is.
        return base
    }

    fun skip(deltaMs: Long) = seekTo(position + deltaMs)

    fun setVolumeLevel(level: Int) {
        // The level stays within 0..150; raising it above zero while muted also unmutes.
        val v = level.coerceIn(0, 150)
        player?.audio()?.setVolume(Math.round(v * guardGain))
        volume = v
        if (v > 0 && muted) setMute(false)
    }

    /** يلتقط الصوت بصيغة S16N، ‏48 كيلوهرتز، قناتان. */
    internal fun captureAudio(callback: AudioCallback) {
        player?.audio()?.callback("S16N", 48_000, 2, callback, false)
    }

    /** إحصاءات فك الفيديو وعرضه من VLC، أو null إن تعذّرت. */
    internal fun videoStats(): Stats? = runCatching {
        player?.media()?.info()?.statistics()?.let {
            Stats(
                it.decodedVideo(), it.picturesDisplayed(), it.picturesLost(), it.demuxCorrupted(),
                it.demuxDiscontinuity(), it.inputBytesRead().toLong() and 0xffffffffL
            )
        }
    }.getOrNull()

    data class Stats(
        val decoded: Int,
        val displayed: Int,
        val lost: Int,
        val corrupted: Int,
        val discontinuities: Int,
        val readBytes: Long
    )

    /** مستوى صوت VLC الفعلي، أو ‎-1 إن تعذّر. */
    internal fun vlcVolume(): Int = runCatching { player?.audio()?.volume() }.getOrNull() ?: -1

    fun setMute(mute: Boolean) {
        player?.audio()?.setMute(mute)
        muted = mute
    }

    fun setSpeed(value: Float) {
        rate = value
        player?.controls()?.setRate(value)
    }

    fun selectAudio(id: Int) {
        audioTrack = id
        later { it.audio().setTrack(id) }
    }

    /** يختاره المستعمل من داخل المشغّل؛ يبقى حتى يفتح مصدر جديد. */
    fun selectEmbeddedSubtitle(id: Int) {
        userPickedSubtitle = id
        embeddedSubtitle = id
        later { it.subpictures().setTrack(id) }
    }

    /** Re-running refreshTracks must not undo a track the user picked. */
    @Volatile private var userPickedSubtitle: Int? = null

    /**
     * Whether an imported subtitle is on screen. While it is, no embedded
     * track is selected unless the user picked one.
     * تُطبَّق سياسة الترجمة فوراً عند تغيّر هذه القيمة.
     */
    var ownSubtitleActive: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            later { applySubtitlePolicy(it) }
        }

    /** يُعاد عند بدء التشغيل وعند إضافة مسار. */
    private fun refreshTracks(p: EmbeddedMediaPlayer) {
        val info = runCatching { p.media().info() }.getOrNull()
        // Only the first video track sets the frame size and aspect ratio.
        info?.videoTracks()?.firstOrNull()?.let {
            frames.setVisible(it.width(), it.height(), it.sampleAspectRatio(), it.sampleAspectRatioBase())
        }
        val audioLang = info?.audioTracks()?.associate { it.id() to it.language() } ?: emptyMap()
        val textLang = info?.textTracks()?.associate { it.id() to it.language() } ?: emptyMap()
        // Entries with a negative id are filtered out, leaving only real tracks.
        audioTracks = p.audio().trackDescriptions()
            .filter { it.id() >= 0 }
            .map { PlayerTrack(it.id(), it.description(), audioLang[it.id()]) }
        audioTrack = p.audio().track()
        embeddedSubtitles = p.subpictures().trackDescriptions()
            .filter { it.id() >= 0 }
            .map { PlayerTrack(it.id(), it.description(), textLang[it.id()]) }
        applySubtitlePolicy(p)
    }

    /**
     * اختيار المستعمل أولاً؛ وإلا لا مسار مضمّن إن كانت الترجمة الخاصة فاعلة؛
     * وإلا أول مسار عربي إن وُجد.
     * An explicit -1 is set rather than leaving the previous selection in place.
     */
    private fun applySubtitlePolicy(p: EmbeddedMediaPlayer) {
        // A subtitle picked by the user wins until the next open() clears it; -1 turns the
        // embedded track off.
        val pick = userPickedSubtitle ?: if (ownSubtitleActive) -1
        else arabicEmbedded.firstOrNull()?.id ?: -1
        // The track is set only when it differs, to avoid needless track switches inside libVLC.
        // setTrack is called only when the selection differs, but the state is updated every time.
        if (p.subpictures().track() != pick) p.subpictures().setTrack(pick)
        embeddedSubtitle = pick
    }

    /**
     * Matches by language code, or by a label mentioning Arabic in English
     * or Arabic.
     */
    private fun PlayerTrack.isArabic(): Boolean {
        // A null language becomes empty and so matches neither code.
        val lang = language?.lowercase().orEmpty()
        return lang == "ar" || lang == "ara" || label.contains("arab", true) || label.contains("عرب")
    }

    /** يُطفئ الترجمة المضمّنة إن كانت مفعّلة ويمهل libVLC قليلاً. */
    private fun dropEmbeddedSubtitle(p: EmbeddedMediaPlayer) {
        val current = runCatching { p.subpictures().track() }.getOrNull() ?: -1
        // A negative or unreadable track means nothing is selected, so nothing is done.
        if (current < 0) return
        p.subpictures().setTrack(-1)
        // Only sleeps when a track was actually cleared; blocks the worker, delaying the tasks
        // queued after it.
        // give libvlc time to apply the change
        Thread.sleep(300)
    }

    /**
     * يُسلَّم الإطلاق للعامل نفسه: إطفاء الترجمة، ثم الإيقاف، ثم التحرير، ثم
     * تفريغ الإطارات؛ وبعدها يُغلق العامل.
     */
    fun release() {
        // Without a player nothing is freed, but the worker still closes for awaitReleased.
        val p = player ?: run { worker.shutdown(); return }
        // A second call returns here; release tasks run on the worker after everything queued
        // earlier.
        if (released) return
        released = true
        try {
            worker.execute {
                // Each step runs even if the one before it failed, and the frames are cleared
                // after the player is freed.
                // On the worker, so it cannot overlap an open() already in flight.
                runCatching { dropEmbeddedSubtitle(p) }
                runCatching { p.controls().stop() }
                runCatching { p.release() }
                frames.clear()
            }
        } catch (_: RejectedExecutionException) {
        }
        // shutdown lets the queued release task finish; awaitReleased waits for that.
        // Shutdown after queuing the release task; it still runs, while delayed byte samples are
        // dropped by the shutdown policy.
        worker.shutdown()
    }

    /** ينتظر انتهاء العامل بعد الإطلاق حتى المهلة المحددة. */
    @Throws(InterruptedException::class)
    fun awaitReleased(timeoutMs: Long): Boolean = worker.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)
}
