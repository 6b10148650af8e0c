package fr.welsalio.blindnquiz

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import java.security.MessageDigest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** The WebView that MainActivity shows, and its shadow. */
fun viewOf(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
fun webOf(activity: Activity): ShadowWebView = shadowOf(viewOf(activity))

/** Launches MainActivity, notifications allowed; unless [check], as if it had checked for updates just now. */
fun launch(intent: Intent? = null, check: Boolean = false): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    if (!check) app.getSharedPreferences("bnq_updater", 0).edit().putLong("lastCheck", System.currentTimeMillis()).commit()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** The engine starts showing the page that MainActivity loaded: the bridges now trust it. */
fun pageLoaded(activity: Activity) = webOf(activity).webViewClient.onPageStarted(viewOf(activity), webOf(activity).lastLoadedUrl, null)

/** Runs what is due on the main looper, as a click's handler. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the main looper's clock run (and other threads work) until [done] holds, or 10 s pass. */
fun waitUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        Thread.sleep(2)
    }
    return true
}

/** Writes a file under the stand-in hosts' folder. */
fun File.serve(path: String, bytes: ByteArray): File =
    File(this, path).apply { parentFile.mkdirs(); writeBytes(bytes) }

fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** 1.38 s of silent MPEG-1 layer III: 53 frames of 417 bytes, header FF FB 90 04. */
fun silentMp3(): ByteArray = ByteArray(53 * 417).also { mp3 ->
    for (f in 0 until 53) byteArrayOf(-1, -5, -112, 4).copyInto(mp3, f * 417)
}
