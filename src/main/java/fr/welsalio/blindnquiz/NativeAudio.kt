/*
 * Plays game audio natively for a webview through JavaScript-bridge methods: short effects are
 * downloaded on one io thread into a disk cache, loaded into a single SoundPool and played after
 * an optional delay, while each named channel lazily gets its own ExoPlayer for streamed music.
 * The bridge methods post player, fade and SoundPool playback work to the main looper. A channel's
 * volume is its gain times a fade factor times a shared bus factor. Player state changes go back
 * to the page as JavaScript strings through emit, tagged with the token of the play call that
 * started them. After release() the instance ignores further calls.
 */
package fr.welsalio.blindnquiz

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Backend audio 100 % natif du webview de jeu — Android : SoundPool (SFX
 * scheduled play, faible latence) + un `ExoPlayer` par canal (musique via
 * URL directe).
 *
 * Garde-fous : `isTrusted()`, scheme https, hôtes autorisés ; inerte une
 * fois libéré, `__bnqAudio` = best-effort.
 */
@Suppress("unused")
class NativeAudio(
    context: Context,
    /** Évalué sur le thread JS avant les méthodes de lecture : false → inerte. */
    private val isTrusted: () -> Boolean,
    /** Pont d'événements vers le webview (threads peu sûrs). */
    private val emit: (String) -> Unit,
) {
    private val app = context.applicationContext
    /**
     * Volatile because release() writes it while the bridge thread, the io thread and main-thread
     * callbacks read it.
     */
    @Volatile private var released = false

    private companion object {
        /**
         * Reported to the page by version().
         */
        const val VERSION = 1
        /**
         * Effect names must be 1 to 48 letters, digits, underscores or hyphens.
         */
        val NAME_RE = Regex("^[A-Za-z0-9_-]{1,48}$")
        /**
         * Delays for both playSfx and play are clamped to 0..15000 ms, so a request of 20000 waits
         * 15 s.
         */
        const val MAX_DELAY_MS = 15000L
        /**
         * One fade tick, so a 300 ms fade takes 10 steps.
         */
        const val FADE_STEP_MS = 30L
        /**
         * A download is abandoned as soon as more than 3,000,000 bytes have been read.
         */
        const val MAX_SFX_BYTES = 3_000_000
        /** Mapping canal → bus. */
        val CHANNELS = mapOf(
            "music" to "music",
            "preview" to "music",
            "voice" to "voice",
            "host" to "voice",
        )
    }

    /**
     * Channel fields, fades and SoundPool play/stop calls from the bridge all run through this
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs tasks in submission order, so the cache purge queued in init finishes
     * before any download starts.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Handles start at 1, which leaves 0 free as playSfx's "not played" result.
     */
    private val handles = AtomicInteger(0)

    /** Facteurs de bus (sfx/music/voice), thread-safe. */
    private val bus = ConcurrentHashMap(mapOf("sfx" to 0.5f, "music" to 0.8f, "voice" to 0.7f))

    /**
     * At most 16 effect streams play at once.
     */
    private val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(16)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        ).build()

    /** name → URL chargée (rechargement si l'URL change) ; sfxId → id soundPool. */
    private val sfxUrl = ConcurrentHashMap<String, String>()
    /**
     * Maps an effect name to its current SoundPool sample id.
     */
    private val sfxId = ConcurrentHashMap<String, Int>()
    /**
     * Sample ids whose load finished with status 0; playSfx refuses any other id.
     */
    private val readyIds = ConcurrentHashMap.newKeySet<Int>()

    /** handle → streamId SoundPool (-1 = en attente dans son timer). */
    private val streams = ConcurrentHashMap<Int, Int>()

    init {
        // Un SFX n'est jouable qu'une fois son chargement terminé avec succès.
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) readyIds.add(sampleId)
        }
        // Purge du cache disque : fichiers de plus de 24 h.
        io.execute {
            // 86,400,000 ms is 24 hours.
            val cutoff = System.currentTimeMillis() - 86_400_000L
            // listFiles returns null before the cache directory exists, and then nothing is
            // purged.
            File(app.cacheDir, "bnq-sfx").listFiles()?.forEach {
                if (it.lastModified() < cutoff) it.delete()
            }
        }
    }

    /** Un canal = un lecteur ExoPlayer + ses paramètres appliqués. */
    private inner class Channel(val name: String, val busName: String) {
        /**
         * Stays null until the first play on this channel.
         */
        var player: ExoPlayer? = null
        /**
         * Per-channel gain, set by play and setGain within 0..1.5.
         */
        var gain = 1f
        /**
         * Current fade factor, moved step by step toward fadeTarget by fader.
         */
        var fade = 1f
        var fadeTarget = 1f
        /**
         * Change applied per tick; its sign picks the clamp direction in fader.
         */
        var fadeDelta = 0f
        /**
         * When set, the player is stopped and cleared once a fade reaches zero.
         */
        var stopAtZero = false
        /**
         * Token of the current play; -1 after a stop, and echoed in every event sent for this
         * channel.
         */
        var token = 0
        /**
         * Delayed start runnable of a play still waiting for its delay.
         */
        var pending: Runnable? = null
        /**
         * Token for which "start" was already sent; play resets it to -1 so a reused token still
         * gets its start event.
         */
        var startedToken = -1

        /** Rampe de fade linéaire (~30 ms/step) sur le volume effectif. */
        val fader = object : Runnable {
            override fun run() {
                // Clamping against the target makes the ramp land exactly on it despite float
                // drift, so the equality test below ends the loop.
                fade = if (fadeDelta > 0) minOf(fadeTarget, fade + fadeDelta)
                else maxOf(fadeTarget, fade + fadeDelta)
                applyVolume(this@Channel)
                // Keeps ticking every 30 ms until the target is reached.
                if (fade != fadeTarget) {
                    main.postDelayed(this, FADE_STEP_MS)
                } else if (stopAtZero && fade <= 0f) {
                    stopAtZero = false
                    player?.stop()
                    player?.clearMediaItems()
                }
            }
        }
    }

    /**
     * One Channel per CHANNELS entry, built eagerly; players are created on demand.
     */
    private val channels = CHANNELS.mapValues { (name, busName) -> Channel(name, busName) }

    private fun applyVolume(ch: Channel) {
        // Example: gain 1.2, fade 1, music bus 0.8 gives 0.96; gain 1.5 with bus 0.8 gives 1.2,
        // clamped to 1.
        val v = (ch.gain * ch.fade * (bus[ch.busName] ?: 1f)).coerceIn(0f, 1f)
        ch.player?.volume = v
    }

    private fun fadeTo(ch: Channel, target: Float, ms: Int, stopAfter: Boolean) {
        // Cancels any running ramp so two faders never step the same channel.
        main.removeCallbacks(ch.fader)
        ch.stopAtZero = stopAfter
        ch.fadeTarget = target
        if (ms <= 0) {
            // A zero-length fade jumps straight to the target; the posted fader then applies the
            // volume and handles stopAtZero.
            ch.fade = target; ch.fadeDelta = 0f
        } else {
            // Example: 500 ms gives about 16.7 steps, so a fade from 0 to 1 moves about 0.06 per
            // tick over 17 ticks.
            val steps = maxOf(1f, (ms / FADE_STEP_MS.toFloat()))
            ch.fadeDelta = (target - ch.fade) / steps
            // Already at the target: fix the value so fader finishes on its first run.
            if (ch.fadeDelta == 0f) ch.fade = target
        }
        // Posted at once, so the first step lands without waiting a tick.
        main.post(ch.fader)
    }

    private fun playerFor(ch: Channel): ExoPlayer {
        ch.player?.let { return it }
        // Constant-bitrate seeking lets startMs seek into streams that lack a seek index.
        val factory = DefaultMediaSourceFactory(
            app,
            DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true),
        )
        // With handleAudioFocus false, the player never requests audio focus.
        val p = ExoPlayer.Builder(app).setMediaSourceFactory(factory)
            .setAudioAttributes(
                androidx.media3.common.AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(), /* handleAudioFocus = */ false
            ).build()
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Only the first READY for a given token sends "start"; later READY states after
                // buffering or seeking are ignored.
                if (state == Player.STATE_READY && ch.startedToken != ch.token) {
                    ch.startedToken = ch.token
                    // An unknown duration is reported as 0.
                    val d = p.duration.takeIf { it != C.TIME_UNSET } ?: 0L
                    sendEvent(ch.name, "start", ch.token, d)
                } else if (state == Player.STATE_ENDED) {
                    // With REPEAT_MODE_ONE the player keeps repeating and does not reach ENDED.
                    sendEvent(ch.name, "end", ch.token, 0)
                }
            }

            // Errors are reported with value 0 under the channel's current token.
            override fun onPlayerError(error: PlaybackException) {
                sendEvent(ch.name, "error", ch.token, 0)
            }
        })
        ch.player = p
        return p
    }

    /** Événement vers le webview (main thread, best-effort ; no-op si libéré). */
    private fun sendEvent(channel: String, type: String, token: Int, value: Long) {
        // Events raised after release() are dropped.
        if (released) return
        emit(
            "window.__bnqAudio&&window.__bnqAudio('$channel','$type',$token,$value)"
        )
    }

    private fun allowedUrl(url: String?): Boolean {
        // Rejects null and URLs over 2048 characters before parsing.
        if (url == null || url.length > 2048) return false
        val u = Uri.parse(url)
        // A URL without a host is refused; the host is lowercased before comparison.
        val host = u.host?.lowercase() ?: return false
        if (u.scheme != "https") return false
        // The suffixes start with a dot, so only subdomains match and the bare domain itself does
        // not.
        return host == "app-host.example" ||
            host.endsWith(".dzcdn.net") ||
            host.endsWith(".deezer.com")
    }

    private fun ok(): Boolean = !released && isTrusted()

    // ── Pont JS ─────────────────────────────────────────────────────────

    @JavascriptInterface fun version(): Int = VERSION

    @JavascriptInterface
    fun setBus(name: String?, gain: Float) {
        // Only the three existing buses can be set; unknown names are ignored.
        if (!ok() || name == null || !bus.containsKey(name)) return
        bus[name] = gain.coerceIn(0f, 1f)
        // Channel volumes change at once; the sfx factor affects only later playSfx calls, whose
        // volume is fixed at call time.
        main.post { channels.values.forEach { applyVolume(it) } }
    }

    @JavascriptInterface
    fun loadSfx(name: String?, url: String?) {
        if (!ok() || name == null || !NAME_RE.matches(name) || !allowedUrl(url) || url == null) return
        // The same URL already loaded or downloading is a no-op.
        if (sfxUrl[name] == url) return
        sfxUrl[name] = url  // réserve : évite les téléchargements dupliqués
        io.execute {
            val file = download(url)
            // A result is thrown away if the instance was released or the name was pointed at
            // another URL meanwhile.
            if (file == null || released || sfxUrl[name] != url) {
                // Two-argument remove clears the reservation only if it still holds this URL, so a
                // later load can retry.
                if (file == null) sfxUrl.remove(name, url)
                return@execute
            }
            // Loading is asynchronous; the sample becomes playable only when the load listener
            // adds it to readyIds.
            val id = pool.load(file.absolutePath, 1)
            // Replacing a name's sample unloads the old one and forgets its ready state.
            sfxId.put(name, id)?.let { old ->
                if (old != id) { readyIds.remove(old); pool.unload(old) }
            }
        }
    }

    @JavascriptInterface
    fun playSfx(name: String?, gain: Float, rate: Float, delayMs: Int): Int {
        // Returns 0, meaning not played, on every refusal path.
        if (!ok() || name == null) return 0
        val id = sfxId[name] ?: return 0
        // Refuses once more than 256 handles are tracked.
        if (id !in readyIds || streams.size > 256) return 0
        val handle = handles.incrementAndGet()
        val vol = ((bus["sfx"] ?: 1f) * gain).coerceIn(0f, 1f)
        // Playback rate is clamped to 0.5..2.
        val r = rate.coerceIn(0.5f, 2f)
        // -1 marks a delayed play; stopSfx removing it before the delay ends makes the check below
        // skip the play.
        streams[handle] = -1
        main.postDelayed({
            if (released || !streams.containsKey(handle)) return@postDelayed
            val stream = pool.play(id, vol, vol, 1, 0, r)
            // SoundPool returns stream 0 when it cannot play, so the handle is dropped.
            if (stream == 0) streams.remove(handle) else streams[handle] = stream
            // Ménage : au-delà de la fenêtre, l'handle n'est plus stoppable.
            main.postDelayed({ streams.remove(handle) }, 12000)
        }, delayMs.toLong().coerceIn(0, MAX_DELAY_MS))
        // The handle is returned before the sound actually starts.
        return handle
    }

    @JavascriptInterface
    fun stopSfx(handle: Int) {
        if (released) return
        // A positive stream id is stopped; removing a pending -1 entry cancels the play.
        main.post { streams.remove(handle)?.let { if (it > 0) pool.stop(it) } }
    }

    @JavascriptInterface
    fun play(
        channel: String?, url: String?, loop: Boolean, gain: Float,
        startMs: Int, delayMs: Int, fadeInMs: Int, token: Int,
    ) {
        if (!ok() || url == null || !allowedUrl(url)) return
        // Unknown channel names are ignored.
        val ch = channel?.let { channels[it] } ?: return
        main.post {
            // A new play cancels the same channel's still-delayed start, so only the latest
            // request starts.
            ch.pending?.let { main.removeCallbacks(it) }
            val start = Runnable {
                ch.pending = null
                if (released) return@Runnable
                // The token changes only now, so the track still playing during the delay reports
                // its events under its own token.
                ch.token = token  // le play remplace toute lecture antérieure
                val p = playerFor(ch)
                ch.gain = gain.coerceIn(0f, 1.5f)
                // Forces a "start" event for this play even when the page reuses a token.
                ch.startedToken = -1
                p.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                // A negative start offset becomes 0.
                p.setMediaItem(MediaItem.fromUri(url), startMs.toLong().coerceAtLeast(0))
                // With a fade-in, volume is set to zero before prepare so the track does not begin
                // at full level.
                ch.fade = if (fadeInMs <= 0) 1f else 0f
                applyVolume(ch)
                p.prepare()
                p.playWhenReady = true
                fadeTo(ch, 1f, fadeInMs, stopAfter = false)
            }
            val d = delayMs.toLong().coerceIn(0, MAX_DELAY_MS)
            // Without a delay the start runs inside this same main-thread post.
            if (d == 0L) start.run() else {
                ch.pending = start
                main.postDelayed(start, d)
            }
        }
    }

    @JavascriptInterface
    fun stop(channel: String?, fadeMs: Int) {
        // Stopping is allowed without isTrusted, only blocked after release.
        if (released) return
        val ch = channel?.let { channels[it] } ?: return
        main.post { stopChannel(ch, fadeMs) }
    }

    @JavascriptInterface
    fun setGain(channel: String?, gain: Float) {
        if (!ok()) return
        val ch = channel?.let { channels[it] } ?: return
        // The new gain is multiplied with the current fade, so it does not cut short a running
        // ramp.
        main.post { ch.gain = gain.coerceIn(0f, 1.5f); applyVolume(ch) }
    }

    @JavascriptInterface
    fun stopAll() {
        if (released) return
        main.post { stopEverything() }
    }

    private fun stopChannel(ch: Channel, fadeMs: Int) {
        ch.pending?.let { main.removeCallbacks(it) }
        ch.pending = null
        ch.token = -1  // the stopped track's last events (a fade-out's end) carry no play's token
        val p = ch.player ?: return
        // Fades only while audio is actually playing, at most 5000 ms; otherwise it stops at once
        // and cancels any fader.
        if (fadeMs > 0 && p.isPlaying) {
            fadeTo(ch, 0f, fadeMs.coerceAtMost(5000), stopAfter = true)
        } else {
            main.removeCallbacks(ch.fader)
            p.stop(); p.clearMediaItems()
        }
    }

    fun stopEverything() {
        // Stops every channel immediately, with no fade.
        channels.values.forEach { stopChannel(it, 0) }
        // Pending -1 entries are skipped; clearing the map makes their timers find no handle and
        // not play.
        streams.values.forEach { if (it > 0) pool.stop(it) }
        streams.clear()
    }

    // ── Cycle de vie ────────────────────────────────────────────────────

    /** Libère lecteurs et pool ; l'instance devient inerte. */
    fun release() {
        released = true  // pont mort avant tout : les suites no-op
        channels.values.forEach {
            // Pending starts and fade ticks are removed so no posted runnable touches a released
            // player.
            it.pending?.let(main::removeCallbacks)
            main.removeCallbacks(it.fader)
            it.player?.release()
            it.player = null
        }
        pool.release()
        // Interrupts any running download and drops queued ones.
        io.shutdownNow()
    }

    // ── Téléchargement des SFX (threads io) ─────────────────────────────

    /** Cache disque borné (ttl 24 h, URL déjà filtrée par allowedUrl). */
    private fun download(url: String): File? {
        var conn: HttpURLConnection? = null
        return try {
            val dir = File(app.cacheDir, "bnq-sfx").apply { mkdirs() }
            // The SHA-1 of the URL names the cache file, so one URL always maps to the same
            // 40-hex-digit file.
            val digest = MessageDigest.getInstance("SHA-1")
                .digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
            val out = File(dir, "$digest.mp3")
            // A non-empty cached file is reused without network access; a missing file has length
            // 0.
            if (out.length() > 0) return out
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 15000
                // Redirects are not followed, so the host fetched is the one allowedUrl checked;
                // any 3xx ends in null.
                instanceFollowRedirects = false
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            // The body goes to a .part file renamed at the end, so a partial download never
            // carries the .mp3 name that counts as cached.
            val tmp = File(dir, "$digest.part")
            var total = 0
            conn.inputStream.use { input ->
                tmp.outputStream().use { os ->
                    val buf = ByteArray(16384)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // Stops once the running total passes MAX_SFX_BYTES.
                        if (total > MAX_SFX_BYTES) return null
                        os.write(buf, 0, n)
                    }
                }
            }
            // An empty body or a failed rename gives null.
            if (total == 0 || !tmp.renameTo(out)) return null
            out
        } catch (e: Exception) {
            // Any failure yields null, and loadSfx then frees the name's reservation.
            null
        } finally {
            conn?.disconnect()
        }
    }
}
