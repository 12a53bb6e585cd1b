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
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

/**
 * Playback state observable from Compose, driven by vlcj's events.
 */
class PcMediaPlayer {

    val frames = VideoFrames()

    private val player: EmbeddedMediaPlayer? = VlcRuntime.factory
        ?.mediaPlayers()?.newEmbeddedMediaPlayer()
        ?.also { it.videoSurface().set(frames.surface) }

    /**
     * Single daemon thread that runs player work in submission order.
     */
    private val worker: ScheduledThreadPoolExecutor =
        ScheduledThreadPoolExecutor(1) { r -> Thread(r, "kovi-player").apply { isDaemon = true } }
            .apply { setExecuteExistingDelayedTasksAfterShutdownPolicy(false) }

    @Volatile private var released = false

    var position by mutableStateOf(0L)
        private set
    var duration by mutableStateOf(0L)
        private set
    var playing by mutableStateOf(false)
        private set
    var buffering by mutableStateOf(true)
        private set
    var ended by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(VlcRuntime.failure())
        private set

    var volume by mutableStateOf(100); private set
    var muted by mutableStateOf(false); private set
    var rate by mutableStateOf(1f); private set

    /**
     * Coalesces track refresh requests so at most one is pending at a time.
     */
    private val refreshQueued = AtomicBoolean(false)

    private fun queueRefresh() {
        // Only the caller that flips false to true queues work; the flag is cleared before
        // refreshing so events arriving during the refresh queue another pass.
        if (refreshQueued.compareAndSet(false, true)) {
            later {
                refreshQueued.set(false)
                refreshTracks(it)
            }
        }
    }

    var audioTracks by mutableStateOf<List<PlayerTrack>>(emptyList()); private set
    var audioTrack by mutableStateOf(-1); private set
    var embeddedSubtitles by mutableStateOf<List<PlayerTrack>>(emptyList()); private set
    var embeddedSubtitle by mutableStateOf(-1); private set

    /**
     * How many times playback froze for long enough to show the buffering
     * spinner, since this file was opened.
     */
    var stalls by mutableStateOf(0); private set

    /**
     * Throughput in kbit/s, measured from the bytes delivered while the file
     * opens.
     *
     * No polling loop: this fires for a few seconds while a file opens and
     * stops on its own.
     */
    var measuredKbps by mutableStateOf(0); private set

    /**
     * Whether an imported subtitle is on screen. While it is, no embedded
     * track is selected unless the user picked one.
     */
    var ownSubtitleActive: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // Applied on the worker because it reads and sets the player's subtitle track.
            later { applySubtitlePolicy(it) }
        }

    /** Re-running refreshTracks must not undo a track the user picked. */
    @Volatile private var userPickedSubtitle: Int? = null

    private var url: String? = null

    /** For estimatedPosition: times arrive in the past, drawing happens now. */
    @Volatile private var positionAt = 0L

    @Volatile private var openedAt = 0L

    /**
     * Incremented on each open(); byte-rate sampling left over from an
     * earlier open stops once it changes.
     */
    @Volatile private var openToken = 0L

    init {
        player?.events()?.addMediaPlayerEventListener(object : MediaPlayerEventAdapter() {
            override fun playing(mediaPlayer: MediaPlayer) {
                playing = true; buffering = false; ended = false
                queueRefresh()
            }
            override fun paused(mediaPlayer: MediaPlayer) { playing = false }
            override fun stopped(mediaPlayer: MediaPlayer) { playing = false }
            override fun finished(mediaPlayer: MediaPlayer) {
                playing = false; ended = true
            }
            override fun error(mediaPlayer: MediaPlayer) {
                playing = false; buffering = false
                error = "تعذّر تشغيل هذا الملف — قد يكون الاتصال انقطع."
            }
            override fun buffering(mediaPlayer: MediaPlayer, newCache: Float) {
                // Cache below 100 counts as buffering; reaching 100 clears it.
                val b = newCache < 100f
                // Count only freezes during playback, not the startup buffering.
                if (b && !buffering && playing && position > 3_000 &&
                    System.currentTimeMillis() - openedAt > 8_000) stalls++
                buffering = b
            }
            override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) {
                position = newTime
                positionAt = System.currentTimeMillis()
            }
            override fun lengthChanged(mediaPlayer: MediaPlayer, newLength: Long) {
                duration = newLength
            }
            override fun elementaryStreamAdded(mediaPlayer: MediaPlayer, type: TrackType, id: Int) {
                queueRefresh()
            }
            override fun volumeChanged(mediaPlayer: MediaPlayer, volume: Float) {
                // Negative volumes are ignored; vlcj's 0 to 1 scale becomes 0 to 100 here.
                if (volume >= 0f) this@PcMediaPlayer.volume = (volume * 100).toInt()
            }
            override fun muted(mediaPlayer: MediaPlayer, muted: Boolean) {
                this@PcMediaPlayer.muted = muted
            }
        })
    }

    val available get() = player != null

    /** Runs the task on the worker, in order; its failures are ignored. */
    private fun later(task: (EmbeddedMediaPlayer) -> Unit) {
        val p = player ?: return
        try {
            // The released check runs on the worker, so tasks queued before release() are skipped
            // rather than touching a released player.
            worker.execute { if (!released) runCatching { task(p) } }
        } catch (e: RejectedExecutionException) {
            // worker already shut down — nothing left to do.
        }
    }

    fun open(url: String, startMs: Long) {
        this.url = url
        error = null; ended = false; buffering = true; stalls = 0
        position = startMs
        userPickedSubtitle = null
        openedAt = System.currentTimeMillis()
        measuredKbps = 0

        // Incremented on the calling thread before any task is queued, so samples from an earlier
        // open see the change.
        openToken++
        val token = openToken

        // Runs on the worker so play() follows any earlier queued task, including a previous open.
        later { p ->
            dropEmbeddedSubtitle(p)

            val opts = mutableListOf(
                String.format(Locale.US, ":start-time=%.3f", startMs / 1000.0),
                ":http-reconnect"
            )

            p.media().play(url, *opts.toTypedArray())
            // The chosen speed is applied again because new media starts at normal rate.
            if (rate != 1f) p.controls().setRate(rate)
        }

        /**
         * Sample the byte counter once a second for 15 seconds, then keep the
         * best rate seen over any span of at least 1.8 seconds.
         */
        val samples = ArrayList<Pair<Long, Long>>()
        // Delays of 1 to 15 seconds; the pass with k == 15 is the last one and the only one that
        // computes the rate.
        for (k in 1 until 16) {
            try {
                worker.schedule({
                // A newer open() or release() makes this sample a no-op, so an old file's bytes
                // never mix into the new file's rate.
                if (released || token != openToken) return@schedule
                val p = player ?: return@schedule
                val bytes = runCatching { p.media().info().statistics()?.inputBytesRead() }.getOrNull()
                    ?: return@schedule
                /** Unsigned: a count past 2 GB reads negative without this. */
                val u = bytes.toLong() and 0xFFFFFFFFL
                samples += System.nanoTime() to u
                if (k == 15) {
                    var best = 0L
                    // Every pair of samples is compared, not only neighbours, so one slow second
                    // between fast ones does not pull the result down.
                    for (i in samples.indices) for (j in (i + 1) until samples.size) {
                        val secs = (samples[j].first - samples[i].first) / 1e9
                        val b = samples[j].second - samples[i].second
                        // Bytes times 8 over 1000 gives kbit per span; 2,500,000 bytes over 2.0 s
                        // is 10,000 kbit/s.
                        if (secs >= 1.8 && b > 0) best = maxOf(best, (b * 8 / 1000 / secs).toLong())
                    }
                    if (best > 0) measuredKbps = best.toInt()
                }
                }, k.toLong(), TimeUnit.SECONDS)
            } catch (e: RejectedExecutionException) { return }
        }
    }

    fun reopen(newUrl: String? = null) {
        val target = newUrl ?: url ?: return
        // The last reported position is reused so the stream resumes where it was.
        open(target, position.coerceAtLeast(0))
    }

    fun togglePause() {
        /** Finished plays from the start. */
        if (ended) { url?.let { open(it, 0) }; return }
        val p = player ?: return
        val wasPlaying = playing
        // State flips here rather than waiting for vlcj's callback.
        playing = !wasPlaying
        // setPause(true) pauses when it was playing, and false resumes otherwise.
        p.controls().setPause(wasPlaying)
    }

    fun pause() { player?.controls()?.setPause(true) }

    fun play() {
        if (ended) { url?.let { open(it, 0) }; return }
        player?.controls()?.setPause(false)
    }

    fun seekTo(ms: Long) {
        val p = player ?: return
        // The upper bound stays one second short of the end when the duration is known, and never
        // drops below 0 for clips shorter than a second.
        val target = ms.coerceIn(0, (if (duration > 0) duration - 1000 else Long.MAX_VALUE).coerceAtLeast(0))
        /**
         * Once a stream has ended, open it at the target time instead of
         * seeking the finished media.
         */
        if (ended) { url?.let { open(it, target) }; return }
        p.controls().setTime(target)
        position = target
        positionAt = System.currentTimeMillis()
    }

    /**
     * Where the picture is now, not where it was last reported: interpolates
     * from the last time event, at most one second ahead.
     */
    fun estimatedPosition(now: Long): Long {
        val base = position
        // Before any time event, or when paused or buffering, the last reported position is
        // returned as is.
        if (!playing || buffering || positionAt == 0L) return base
        // The gap since the last time event is scaled by the playback rate and capped at one
        // second, so a stalled event stream cannot run the estimate far ahead.
        return base + ((now - positionAt) * rate).toLong().coerceIn(0, 1000)
    }

    fun skip(deltaMs: Long) = seekTo(position + deltaMs)

    fun setVolumeLevel(level: Int) {
        val v = level.coerceIn(0, 150)
        player?.audio()?.setVolume(v)
        volume = v
        // Raising the volume above zero also lifts mute.
        if (v > 0 && muted) setMute(false)
    }

    fun setMute(mute: Boolean) {
        player?.audio()?.setMute(mute)
        muted = mute
    }

    fun setSpeed(value: Float) {
        rate = value
        player?.controls()?.setRate(value)
    }

    fun selectAudio(id: Int) { audioTrack = id; later { it.audio().setTrack(id) } }
    fun selectEmbeddedSubtitle(id: Int) {
        userPickedSubtitle = id
        embeddedSubtitle = id
        later { it.subpictures().setTrack(id) }
    }

    private fun refreshTracks(p: EmbeddedMediaPlayer) {
        val info = runCatching { p.media().info() }.getOrNull()

        // Only the first video track sets the frame size and aspect ratio.
        info?.videoTracks()?.firstOrNull()?.let {
            frames.setVisible(it.width(), it.height(), it.sampleAspectRatio(), it.sampleAspectRatioBase())
        }

        val langs = info?.audioTracks()?.associate { it.id() to it.language() } ?: emptyMap()
        val subLangs = info?.textTracks()?.associate { it.id() to it.language() } ?: emptyMap()

        // Entries with a negative id are filtered out, leaving only real tracks.
        audioTracks = p.audio().trackDescriptions()
            .filter { it.id() >= 0 }
            .map { PlayerTrack(it.id(), it.description(), langs[it.id()]) }
        audioTrack = p.audio().track()

        embeddedSubtitles = p.subpictures().trackDescriptions()
            .filter { it.id() >= 0 }
            .map { PlayerTrack(it.id(), it.description(), subLangs[it.id()]) }

        applySubtitlePolicy(p)
    }

    /**
     * Embedded Arabic subtitle tracks; tracks labelled "forced" are excluded.
     */
    val arabicEmbedded: List<PlayerTrack>
        get() = embeddedSubtitles.filter { isArabic(it) && "forced" !in it.label.lowercase() }

    /**
     * The user's pick wins; otherwise no track while an imported subtitle is
     * shown, else the first Arabic embedded track. An explicit -1 is set
     * rather than leaving the previous selection in place.
     */
    private fun applySubtitlePolicy(p: EmbeddedMediaPlayer) {
        val picked = userPickedSubtitle
        val pick = when {
            picked != null -> picked
            // An imported subtitle hides embedded ones only while the user has not picked one.
            ownSubtitleActive -> -1
            else -> arabicEmbedded.firstOrNull()?.id ?: -1
        }
        // setTrack is called only when the selection differs, but the state is updated every time.
        if (p.subpictures().track() != pick) p.subpictures().setTrack(pick)
        embeddedSubtitle = pick
    }

    /**
     * Matches by language code, or by a label mentioning Arabic in English
     * or Arabic.
     */
    private fun isArabic(t: PlayerTrack): Boolean {
        // A null language becomes empty and so matches neither code.
        val l = t.language?.lowercase().orEmpty()
        return l == "ar" || l == "ara" ||
            t.label.contains("arab", ignoreCase = true) ||
            t.label.contains("عرب")
    }

    /**
     * Runs on the worker. Clears any selected embedded subtitle and gives the
     * player a moment before the next call.
     */
    private fun dropEmbeddedSubtitle(p: EmbeddedMediaPlayer) {
        val track = runCatching { p.subpictures().track() }.getOrDefault(-1)
        // A negative or unreadable track means nothing is selected, so nothing is done.
        if (track < 0) return
        p.subpictures().setTrack(-1)
        // Only sleeps when a track was actually cleared; blocks the worker, delaying the tasks
        // queued after it.
        Thread.sleep(300)
    }

    fun release() {
        val p = player ?: return
        // A second call does nothing, so the player is released once.
        if (released) return
        released = true
        try {
            worker.execute {
                // On the worker, so it cannot overlap an open() already in flight.
                runCatching { dropEmbeddedSubtitle(p) }
                runCatching { p.controls().stop() }
                runCatching { p.release() }
                frames.clear()
            }
        } catch (e: RejectedExecutionException) {}
        // Shutdown after queuing the release task; it still runs, while delayed byte samples are
        // dropped by the shutdown policy.
        worker.shutdown()
    }

    /** Waits for the worker to finish shutting down. */
    @Throws(InterruptedException::class)
    fun awaitReleased(timeoutMs: Long): Boolean =
        worker.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)
}
