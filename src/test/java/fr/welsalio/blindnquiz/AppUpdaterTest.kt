/*
 * Drives the self-update from the launch check to the installer's answer. Each test serves a
 * version.json and an APK from a temporary folder through StubHosts, launches MainActivity with
 * the check enabled and answers the offer dialog. It then inspects PackageInstaller sessions, the
 * cached APK, toasts and started activities. offer must run before end, since only offer assigns
 * controller. Install results are fed back by taking the committed session's IntentSender from its
 * Robolectric shadow and sending it hand-made status intents.
 */
package fr.welsalio.blindnquiz

import android.app.AlertDialog
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.Settings
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.StubHosts

/** The self-update, from the launch check to the installer's answer, against the stand-in host. */
@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Bytes cycle through 0..250, so index 251 is 0 again and index 300 is 49. Other content, as
     * in the bad-hash test, gives a different SHA-256.
     */
    private val apk = ByteArray(100_000) { (it % 251).toByte() }
    private val site = Files.createTempDirectory("site").toFile().apply { serve("download/b.apk", apk) }
    private val installer get() = app.packageManager.packageInstaller
    private val hosts = StubHosts(site)
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun end() {
        controller.pause().stop().destroy()
        hosts.close()
    }

    /** Serves a version.json for the APK with [sha256], launches the app and answers [button] in the offer. */
    private fun offer(button: Int, sha256: String = sha256(apk)) {
        // The digest is sent in upper case, so the accepting tests pass only if the comparison
        // ignores hex case.
        site.serve("download/version.json", """{"versionCode":3,"versionName":"1.2.0",
            "url":"https://updates.example/download/b.apk","sha256":"${sha256.uppercase()}"}""".toByteArray())
        // check = true skips writing lastCheck, so this launch really fetches version.json.
        controller = launch(check = true)
        // The offer only appears after the fetch, which waitUntil allows up to 10 s while it idles
        // the main looper.
        assertTrue(waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null })
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
    }

    private fun statusReceiver(): IntentSender {
        // single() fails unless exactly one session exists.
        val session = installer.openSession(installer.allSessions.single().sessionId)
        // Robolectric's session shadow keeps the receiver passed to commit in a private field.
        return ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver")
    }

    @Test
    fun nowDownloadsTheCheckedApkAndCommitsAnInstallSession() {
        // Without this, the offer leads to the permission dialog instead, as in the third test.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        offer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(waitUntil { installer.allSessions.isNotEmpty() })
        assertEquals(app.packageName, installer.allSessions.single().appPackageName)
        // The cached file name carries the versionCode from version.json, which is 3 here.
        assertTrue(File(app.cacheDir, "bnq-update/blindnquiz-3.apk").readBytes().contentEquals(apk))
        // The non-null return type turns a null field into an exception, so this fails if the
        // session was never committed.
        statusReceiver()
    }

    @Test
    fun laterOrABadHashInstallsNothing() {
        offer(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(installer.allSessions.isEmpty())
        // Clearing the updater's preferences lets the second launch check again instead of being
        // held back by what the first run stored.
        app.getSharedPreferences("bnq_updater", 0).edit().clear().commit()
        controller.pause().stop().destroy()
        // Without this reset, getLatestAlertDialog in offer would still return the first run's
        // dialog.
        ShadowAlertDialog.reset()
        // The digest of other bytes must get the download rejected, reported with update_failed
        // and its file deleted.
        offer(AlertDialog.BUTTON_POSITIVE, sha256("other".toByteArray()))
        assertTrue(waitUntil { ShadowToast.shownToastCount() > 0 })
        assertEquals(app.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(installer.allSessions.isEmpty())
        assertFalse(File(app.cacheDir, "bnq-update/blindnquiz-3.apk").exists())
    }

    @Test
    fun withoutInstallPermissionSettingsAreOpenedAndResumeInstalls() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false) // Robolectric keeps it across tests
        offer(AlertDialog.BUTTON_POSITIVE)
        val permission = app.getString(R.string.update_permission)
        assertTrue(waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == permission })
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Settings open for this package only, through a package: URI.
        val settings = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:fr.welsalio.blindnquiz", settings.dataString)
        // Resuming while installs are still refused must not open a session.
        controller.pause().resume()
        assertTrue(installer.allSessions.isEmpty())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Once the permission is granted, the next resume installs, and exactly once.
        controller.pause().resume()
        assertEquals(1, installer.allSessions.size)
    }

    @Test
    fun installerStatusShowsTheConfirmationOrReportsAFailure() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        offer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(waitUntil { installer.allSessions.isNotEmpty() })
        val receiver = statusReceiver()
        // Each call starts from a cleared toast count. A null status leaves EXTRA_STATUS out of
        // the intent.
        fun send(status: Int?, confirm: Intent? = null) {
            ShadowToast.reset()
            val intent = Intent()
            status?.let { intent.putExtra(PackageInstaller.EXTRA_STATUS, it) }
            confirm?.let { intent.putExtra(Intent.EXTRA_INTENT, it) }
            receiver.sendIntent(app, 0, intent, null, null)
            idle()
        }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        send(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // The start is recorded on the application, not the activity, and carries
        // FLAG_ACTIVITY_NEW_TASK, which Android requires outside an activity context.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Success and a user abort stay silent.
        for (quiet in listOf(PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED)) {
            send(quiet)
            assertEquals(0, ShadowToast.shownToastCount())
        }
        // An invalid package and an intent with no status both count as failures.
        for (failed in listOf(PackageInstaller.STATUS_FAILURE_INVALID, null)) {
            send(failed)
            assertEquals(app.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast())
        }
        // The confirm intent was the only activity started.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
