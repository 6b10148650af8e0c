/*
 * Plays sound effects and music through the BNQAudio bridge of a launched MainActivity, with
 * StubHosts serving a silent MP3 for each file. start serves the files before starting the server,
 * then launches and marks the page loaded, so the bridge treats calls as coming from the app page.
 * end destroys the activity before closing the server.
 */
package fr.welsalio.blindnquiz

import android.media.SoundPool
import android.os.Looper
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import stubs.StubHosts

/** The page's audio calls on the BNQAudio bridge that MainActivity registers, against the stand-in host. */
@RunWith(RobolectricTestRunner::class)
class NativeAudioTest {
    private val site = Files.createTempDirectory("site").toFile()
    private lateinit var hosts: StubHosts
    private lateinit var controller: ActivityController<MainActivity>
    private val web get() = webOf(controller.get())
    private val audio get() = web.getJavascriptInterface("BNQAudio") as NativeAudio

    @Before
    fun start() {
        site.serve("sfx/ding.mp3", silentMp3())
        site.serve("music/theme.mp3", silentMp3())
        hosts = StubHosts(site)
        controller = launch()
        pageLoaded(controller.get())
    }

    @After
    fun end() {
        controller.pause().stop().destroy()
        hosts.close()
    }

    @Test
    fun soundEffectIsDownloadedLoadedAndPlayedAfterItsDelay() {
        val url = "https://app-host.example/sfx/ding.mp3"
        // The cached file is named after the SHA-1 hex of the https URL.
        val sha1 = MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        val path = File(controller.get().cacheDir, "bnq-sfx/$sha1.mp3").absolutePath
        val pool = shadowOf(ReflectionHelpers.getField<SoundPool>(audio, "pool"))
        // Plain http is not loaded, so only the next call fills the cache.
        audio.loadSfx("ding", "http://app-host.example/sfx/ding.mp3")
        audio.loadSfx("ding", url)
        // A 0 result means nothing played, because the effect is not loaded yet.
        assertEquals(0, audio.playSfx("ding", 1f, 1f, 0))
        // The device's decoder reports the file loaded.
        assertTrue(waitUntil { runCatching { pool.notifyPathLoaded(path, true) }.isSuccess })
        var handle = 0
        // The handle is polled until it is non-zero. With its 200 ms delay, the sound has not
        // played yet when checked.
        assertTrue(waitUntil { audio.playSfx("ding", 1f, 3f, 200).also { handle = it } != 0 })
        assertFalse(pool.wasPathPlayed(path))
        // A second play with a 300 ms delay is stopped before it fires. Handles are handed out
        // consecutively.
        val stopped = audio.playSfx("ding", 1f, 1f, 300)
        audio.stopSfx(stopped)
        // 400 ms covers both delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(handle > 0 && stopped == handle + 1)
        val plays = pool.getPathPlaybacks(path)
        assertEquals(1, plays.size)
        // Rate 3 was requested, and 2 is SoundPool's maximum playback rate.
        assertEquals(2f, plays[0].rate)
        assertEquals(0.5f, plays[0].leftVolume) // the sfx bus is 0.5
    }

    @Test
    fun musicChannelTellsThePageItsStartAndEnd() {
        assertEquals(1, audio.version())
        audio.play("voice", "https://app-host.example/music/missing.mp3", false, 1f, 0, 0, 0, 3)
        val seen = mutableSetOf<String>()
        // lastEvaluatedJavascript keeps only the latest script, so each poll adds it to seen.
        assertTrue(waitUntil { seen.add(web.lastEvaluatedJavascript ?: ""); "error" in seen.last() })
        // The missing file gets a 404 from StubHosts, reported as error with the call's token 3.
        assertEquals("window.__bnqAudio&&window.__bnqAudio('voice','error',3,0)", web.lastEvaluatedJavascript)
        audio.play("music", "https://app-host.example/music/theme.mp3", false, 1f, 0, 300, 200, 7)
        assertTrue(waitUntil { seen.add(web.lastEvaluatedJavascript ?: ""); "'start'" in seen.last() })
        // The next track waits 15 s: the one playing still ends under its own token.
        audio.play("music", "https://app-host.example/music/theme.mp3", false, 1f, 0, 15000, 0, 8)
        assertTrue(waitUntil { seen.add(web.lastEvaluatedJavascript ?: ""); "'end'" in seen.last() })
        // 1381 matches the 1.38 s that silentMp3 produces.
        assertTrue("window.__bnqAudio&&window.__bnqAudio('music','start',7,1381)" in seen)
        // The playing track ends under its own token 7 while track 8 is still waiting.
        assertEquals("window.__bnqAudio&&window.__bnqAudio('music','end',7,0)", web.lastEvaluatedJavascript)
    }
}
