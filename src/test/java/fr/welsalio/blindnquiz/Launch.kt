package fr.welsalio.blindnquiz

import android.app.AlertDialog
import android.app.NotificationManager
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubHosts

/**
 * The start command (README): launches MainActivity as a launcher tap does, under Robolectric,
 * with the stand-in hosts serving the folder named by -Dbnq.site (a new empty one by default),
 * and prints what a user would see. Not a test: surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val site = System.getProperty("bnq.site")?.let(::File) ?: Files.createTempDirectory("site").toFile()
        StubHosts(site).use {
            val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible()
            val activity = controller.get()
            val until = System.currentTimeMillis() + 3000
            waitUntil { System.currentTimeMillis() > until }
            val web = webOf(activity)
            println("== ${activity.title} (serving ${site.absolutePath})")
            println("WebView shows: ${web.lastLoadedUrl}")
            println("Bridges: " + listOf("BNQNative", "BNQAudio").filter { web.getJavascriptInterface(it) != null })
            shadowOf(activity).lastRequestedPermission?.let { println("Asks for: " + it.requestedPermissions.toList()) }
            for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }.filterIsInstance<AlertDialog>()) {
                println("Dialog: ${shadowOf(dialog).title}\n  ${shadowOf(dialog).message}")
                val buttons = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)
                println("  buttons: " + buttons.mapNotNull { dialog.getButton(it)?.text?.takeIf { t -> t.isNotEmpty() } })
            }
            for (n in shadowOf(activity.getSystemService(NotificationManager::class.java)!!).allNotifications) {
                println("Notification: ${n.extras.getString("android.title")}: ${n.extras.getString("android.text")}")
            }
            controller.pause().stop().destroy()
            println("== closed")
        }
    }
}
