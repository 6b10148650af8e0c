/*
 * Checks MainActivity under Robolectric: the launch setup and update offer, the offline dialog,
 * the BNQNative and BNQAudio bridges, and what PushService passes to the page. Most tests start
 * through Support's launch, which grants notifications and marks the update check as just done so
 * no dialog interferes. They call pageLoaded when a bridge call must count as coming from the
 * app's page. Until then pageUrl is null, isAppUrl rejects it, and guarded bridge calls do
 * nothing.
 */
package fr.welsalio.blindnquiz

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.VibratorManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import stubs.StubHosts

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These getters are evaluated on every use, so after a relaunch they follow the new
     * controller, its activity and WebView.
     */
    private val activity get() = controller.get()
    private val web get() = webOf(activity)
    private val view get() = viewOf(activity)
    private val bridge get() = web.getJavascriptInterface("BNQNative") as NativeBridge

    /**
     * The call is fully qualified because this member of the same name would otherwise call
     * itself.
     */
    private fun launch(intent: Intent? = null) { controller = fr.welsalio.blindnquiz.launch(intent) }
    private fun pageLoaded() = pageLoaded(activity)

    @After
    fun end() {
        // Some tests destroy the activity themselves, and a second destroy is skipped.
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
    }

    @Test
    fun launchShowsTheWebAppWithItsBridgesAndOffersAnUpdate() {
        val site = Files.createTempDirectory("site").toFile()
        val apk = "apk".toByteArray()
        site.serve("download/version.json", """{"versionCode":3,"versionName":"1.2.0","notes":"hello",
            "url":"https://updates.example/download/b.apk","sha256":"${sha256(apk)}"}""".toByteArray())
        StubHosts(site).use {
            // The activity is built directly rather than through launch. lastCheck is therefore
            // unset and the update check runs, and POST_NOTIFICATIONS is not granted, so it gets
            // requested.
            controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
            assertEquals("https://app-host.example/", web.lastLoadedUrl)
            assertTrue(web.getJavascriptInterface("BNQNative") is NativeBridge)
            assertTrue(web.getJavascriptInterface("BNQAudio") is NativeAudio)
            assertTrue(view.settings.javaScriptEnabled && view.settings.domStorageEnabled)
            assertFalse(view.settings.mediaPlaybackRequiresUserGesture)
            // Push.ensureChannel has created this channel during onCreate.
            assertTrue(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("bnq_social") != null)
            assertArrayEquals(arrayOf("android.permission.POST_NOTIFICATIONS"),
                shadowOf(activity).lastRequestedPermission.requestedPermissions)
            // The offer shows only after version.json is fetched, hence the wait inside the use
            // block while the server still runs.
            assertTrue(waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null })
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.update_title), shadowOf(dialog).title)
        // Expected layout: the offered version name, the installed version, a blank line, then the
        // notes.
        assertEquals("Version 1.2.0 (installée : 1.1.0)\n\nhello", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
    }

    @Test
    fun failedMainFrameShowsOneOfflineDialogWhoseRetryReloads() {
        launch()
        // main is mutable so one request can act first as a sub-resource and then as the main
        // frame.
        val request = object : WebResourceRequest {
            var main = false
            override fun getUrl() = android.net.Uri.parse("https://app-host.example/")
            override fun isForMainFrame() = main
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val client = web.webViewClient
        client.onReceivedError(view, request, error)
        // A failed sub-resource shows nothing, since only main-frame errors call showOffline.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        request.main = true
        client.onReceivedError(view, request, error)
        client.onReceivedError(view, request, error)
        // Two main-frame errors still give one dialog, because showOffline returns while its
        // dialog is showing.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.offline_title), shadowOf(dialog).title)
        assertEquals(app.getString(R.string.offline_message), shadowOf(dialog).message)
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(app.getString(R.string.offline_retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Retry reloads the WebView exactly once.
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun hapticsAreBoundedAndOnlyForTheAppPage() {
        launch()
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        bridge.vibrate(100)
        // The page is not trusted yet, so nothing vibrates.
        assertEquals(0L, vibrator.milliseconds)
        pageLoaded()
        bridge.vibrate(5000)
        // A 5000 ms request is capped at 400 ms.
        assertEquals(400L, vibrator.milliseconds)
        bridge.vibratePattern("300,x,200")
        // The non-numeric entry is dropped and a 0 ms lead-in is put first.
        assertArrayEquals(longArrayOf(0, 300, 200), vibrator.pattern)
        bridge.vibratePattern("400,400,400,400")
        bridge.vibratePattern("1" + ",1".repeat(60))
        // The pattern of four 400 ms steps and the one of 61 entries are both refused, so the
        // previous pattern stays.
        assertArrayEquals(longArrayOf(0, 300, 200), vibrator.pattern)
    }

    @Test
    fun shareOpensTheShareSheetWithTextAndAppUrlOnceInTheCooldown() {
        launch()
        pageLoaded()
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500)) // the device has been up a while
        // The text is trimmed and the off-host URL is left out of the shared text.
        bridge.share("Quiz", "  Mon score : 12  ", "https://evil.example/x")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Mon score : 12", send.getStringExtra(Intent.EXTRA_TEXT))
        bridge.share("Quiz", "encore", "https://app-host.example/r/1")
        // A second share right away falls inside the cooldown and starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        bridge.share("Quiz", "encore", "https://app-host.example/r/1")
        // 1500 ms later the share goes through, with the app-host URL appended after a space.
        assertEquals("encore https://app-host.example/r/1",
            shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                .getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    @Config(qualifiers = "television")
    fun onTvThereIsNoShareAndThePlatformIsTv() {
        launch()
        pageLoaded()
        assertEquals("tv", bridge.platform())
        bridge.share("Quiz", "score", null)
        // On TV, share starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun infoTellsPlatformVersionAndTokenToTheAppPageOnly() {
        launch()
        // platform answers before the page is trusted, while appVersion stays empty until then.
        assertEquals("phone", bridge.platform())
        assertEquals("", bridge.appVersion())
        pageLoaded()
        assertEquals("1.1.0+2", bridge.appVersion())
        // A host that only begins with the app's host is a different host, so the page loses
        // trust.
        web.webViewClient.doUpdateVisitedHistory(view, "https://app-host.example.evil.example/", false)
        assertEquals("", bridge.appVersion())
    }

    @Test
    fun audioIsReleasedWithTheActivityAndOldCacheFilesPurged() {
        val dir = File(app.cacheDir, "bnq-sfx").apply { mkdirs() }
        // This file is 25 hours old, unlike the fresh one written next.
        val old = File(dir, "old.mp3").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 25 * 3600_000L) }
        val fresh = File(dir, "fresh.mp3").apply { writeText("x") }
        launch()
        // The purge is polled, and the fresh file must survive it.
        assertTrue(waitUntil { !old.exists() })
        assertTrue(fresh.exists())
        val audio = web.getJavascriptInterface("BNQAudio") as NativeAudio
        controller.pause().stop().destroy()
        // This reads NativeAudio's private released flag after onDestroy has called audio.release.
        assertTrue(ReflectionHelpers.getField<Boolean>(audio, "released"))
        assertTrue(web.wasDestroyCalled())
    }

    @Test
    fun newPushTokenReachesThePageAndInvalidOnesAreIgnored() {
        launch()
        pageLoaded()
        val service = Robolectric.buildService(PushService::class.java).create().get()
        service.onNewToken("fcm-token:0123456789abcdef")
        // The token reaches the page through the Push.start callback, which MainActivity evaluates
        // as script.
        assertEquals("window.__bnqPush&&window.__bnqPush('fcm-token:0123456789abcdef')", web.lastEvaluatedJavascript)
        assertEquals("fcm-token:0123456789abcdef", bridge.pushToken())
        service.onNewToken("short")
        // A short token and one carrying quotes are both dropped. The quoted one would otherwise
        // end the string literal that MainActivity builds around the token.
        service.onNewToken("x'); alert(1); ('xxxxxxxxxxxx")
        assertEquals("fcm-token:0123456789abcdef", bridge.pushToken())
        // Neither call changes the stored token or the last script.
        assertEquals("window.__bnqPush&&window.__bnqPush('fcm-token:0123456789abcdef')", web.lastEvaluatedJavascript)
    }

    @Test
    fun pushMessageNotifiesAndItsTapOpensThePath() {
        launch()
        val service = Robolectric.buildService(PushService::class.java).create().get()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        service.onMessageReceived(RemoteMessage.Builder("x@fcm").addData("body", "sans titre").build())
        // A message without a title posts no notification.
        assertEquals(0, nm.size())
        service.onMessageReceived(
            RemoteMessage.Builder("x@fcm").addData("title", "Défi !").addData("body", "Léa te défie")
                .addData("url", "/room/42").addData("tag", "duel").build()
        )
        // The notification is posted under the message's tag with id 1.
        val n = nm.getNotification("duel", 1)
        assertEquals("Défi !", n.extras.getString("android.title"))
        assertEquals("bnq_social", n.channelId)
        n.contentIntent.send()
        val tap = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The intent goes to the running activity, whose onNewIntent turns the path into an
        // app-host URL.
        controller.newIntent(tap)
        assertEquals("https://app-host.example/room/42", web.lastLoadedUrl)
        service.onMessageReceived(RemoteMessage.Builder("x@fcm").addData("title", "T").addData("url", "//evil.example/").build())
        // With no tag, the notification is posted under bnq.
        val other = nm.getNotification("bnq", 1).contentIntent
        controller.pause().stop().destroy()
        other.send()
        // A cold start from this tap loads the home page, so the //evil.example/ path is not
        // followed.
        launch(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals("https://app-host.example/", web.lastLoadedUrl)
    }
}
