package fr.welsalio.blindnquiz

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Mise à jour autonome BlindnQuiz.
 *
 * Un manifeste public (version.json) décrit la dernière version : code,
 * URL de l'APK, hash, notes. Au lancement, l'appli le lit (au plus toutes
 * les 6 h) et, si une version plus récente est disponible, propose de la
 * télécharger et de l'installer via PackageInstaller.
 *
 * Contrôles :
 *  - L'URL de l'APK doit être en HTTPS et pointer vers l'hôte attendu.
 *  - L'APK téléchargé doit correspondre au hash SHA-256 annoncé, sinon il
 *    est rejeté et supprimé.
 *  - Le versionCode du manifeste doit être STRICTEMENT supérieur à celui de
 *    l'appli installée.
 *  - L'installation passe par la session système classique, qui affiche son
 *    propre écran de confirmation.
 *
 * Les échecs de lecture du manifeste sont silencieux ; ceux du
 * téléchargement ou de l'installation sont signalés à l'utilisateur.
 */
object AppUpdater {

    private const val VERSION_URL = "https://updates.example/download/version.json"
    private const val INTERVAL_MS = 6L * 60 * 60 * 1000
    private const val PREFS = "bnq_updater"
    private const val KEY_LAST = "lastCheck"
    private const val MAX_APK_BYTES = 60_000_000L

    private val SHA_RE = Regex("^[0-9a-f]{64}$")

    private class Update(
        val code: Int,
        val name: String,
        val url: String,
        val sha256: String,
        val notes: String
    )

    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var busy = false

    /**
     * Holds a verified APK while the install permission is missing; onResume retries the install
     * once it is granted.
     */
    private var waitingPermission: File? = null

    /** Vérification silencieuse au lancement de l'appli (throttle 6 h). */
    fun onLaunch(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A check runs only when at least 6 h (21,600,000 ms) have passed since the last one; a
        // negative gap from a clock set back also lets it run. The time is saved before fetching,
        // so a failed read still waits the full interval.
        if (busy || now - prefs.getLong(KEY_LAST, 0L) in 0L until INTERVAL_MS) return
        prefs.edit().putLong(KEY_LAST, now).apply()
        // Stays true through the dialog and the download; it is cleared on every exit path (no
        // update, later, cancel, download end).
        busy = true
        Thread {
            val update = fetch()
            // Dialogs must be built on the main thread, so the result is handed back through the
            // main-looper Handler.
            main.post {
                if (update != null && !activity.isFinishing) offer(activity, update)
                else busy = false
            }
        }.start()
    }

    /** Reprend une mise à jour laissée en suspens (permission « sources inconnues »). */
    fun onResume(activity: Activity) {
        val apk = waitingPermission ?: return
        if (canInstall(activity)) {
            waitingPermission = null
            install(activity, apk)
        }
    }

    /** Lit le manifeste et renvoie la mise à jour s'il y en a une valide. */
    private fun fetch(): Update? = try {
        val conn = (URL(VERSION_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            // Asks caches along the way not to serve a stale manifest.
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) null
            else {
                // The whole body is read, but only the first 20,000 characters are parsed; a
                // longer manifest is cut first.
                val text = conn.inputStream.bufferedReader().use { it.readText() }.take(20_000)
                val o = JSONObject(text)
                val code = o.optInt("versionCode", 0)
                val url = o.optString("url", "")
                // Lowercased so it matches SHA_RE and the lowercase hex built after download.
                val sha = o.optString("sha256", "").lowercase()
                val uri = Uri.parse(url)
                // Only https on exactly this host passes; a subdomain or plain http yields null.
                val trusted = uri.scheme == "https" && uri.host?.lowercase() == "updates.example"
                // Only a versionCode above the installed one with a trusted URL and a 64-hex-digit
                // hash produces an Update.
                if (code > BuildConfig.VERSION_CODE && trusted && sha.matches(SHA_RE)) {
                    Update(
                        code,
                        o.optString("versionName", "").take(20),
                        url,
                        sha,
                        o.optString("notes", "").take(500)
                    )
                } else null // version équivalente/antérieure, hôte inattendu, hash invalide : on ignore
            }
        } finally {
            conn.disconnect()
        }
    } catch (_: Exception) {
        null // réseau indisponible, JSON invalide… : silencieux
    }

    private fun offer(activity: Activity, u: Update) {
        val from = BuildConfig.VERSION_NAME
        val to = if (u.name.isNotBlank()) u.name else u.code.toString()
        val msg = StringBuilder()
            .append("Version ").append(to).append(" (installée : ").append(from).append(")")
            .apply { if (u.notes.isNotBlank()) append("\n\n").append(u.notes) }
            .toString()
        val dialog = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.update_title)
            .setMessage(msg)
            .setPositiveButton(R.string.update_now) { _, _ -> download(activity, u) }
            .setNegativeButton(R.string.update_later) { _, _ -> busy = false }
            .setOnCancelListener { busy = false }
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    private fun download(activity: Activity, u: Update) {
        val progress = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.update_title)
            .setMessage(R.string.update_downloading)
            .setCancelable(false)
            .create()
        progress.show()
        Thread {
            val apk = fetchApk(u, File(activity.cacheDir, "bnq-update")) { pct ->
                main.post {
                    if (progress.isShowing) progress.setMessage(
                        activity.getString(R.string.update_downloading) + " $pct %"
                    )
                }
            }
            main.post {
                if (progress.isShowing) progress.dismiss()
                busy = false
                if (activity.isFinishing) return@post
                if (apk == null) fail(activity) else install(activity, apk)
            }
        }.start()
    }

    /** Télécharge l'APK et renvoie le fichier s'il correspond au hash attendu, sinon null. */
    private fun fetchApk(u: Update, dir: File, onProgress: (Int) -> Unit): File? {
        return try {
            dir.mkdirs()
            dir.listFiles()?.forEach { it.delete() } // purge les restes d'un téléchargement précédent
            val out = File(dir, "blindnquiz-${u.code}.apk")
            val conn = (URL(u.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 30000
            }
            try {
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
                val len = conn.contentLengthLong
                // Content-Length is -1 when unknown, which passes here; the running total below
                // enforces the cap either way.
                if (len > MAX_APK_BYTES) return null
                val md = MessageDigest.getInstance("SHA-256")
                var total = 0L
                var lastPct = -1
                conn.inputStream.use { input ->
                    FileOutputStream(out).use { o ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            total += n
                            // Leaves a partial file behind; the purge at the start of the next
                            // download removes it.
                            if (total > MAX_APK_BYTES) return null // garde-fou si Content-Length ment
                            md.update(buf, 0, n)
                            o.write(buf, 0, n)
                            if (len > 0) {
                                // For example 30,000,000 of 60,000,000 bytes gives 50; progress is
                                // posted only when the percentage changes, so at most 101 times.
                                val pct = (total * 100 / len).toInt()
                                if (pct != lastPct) {
                                    lastPct = pct
                                    onProgress(pct)
                                }
                            }
                        }
                    }
                }
                // Each byte becomes two lowercase hex digits, 64 characters in all, matching the
                // manifest format.
                val hex = md.digest().joinToString("") { "%02x".format(it) }
                if (hex != u.sha256) {
                    out.delete() // APK altéré ou manifeste empoisonné : on n'installe jamais
                    null
                } else out
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Before API 26 there is no per-app install permission to query, so installing is attempted
     * directly.
     */
    private fun canInstall(activity: Activity): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()

    /** Installe l'APK via la session système ; le résultat revient par InstallReceiver. */
    private fun install(activity: Activity, apk: File) {
        if (!canInstall(activity)) {
            // The file is kept so the install can resume after returning from Settings; "later"
            // drops it.
            waitingPermission = apk
            val d = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_permission)
                .setPositiveButton(R.string.update_permission_ok) { _, _ ->
                    openUnknownSourcesSettings(activity)
                }
                .setNegativeButton(R.string.update_later) { _, _ -> waitingPermission = null }
                .create()
            d.show()
            d.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
            return
        }
        var id = -1
        try {
            val installer = activity.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                // Limits the session to updating this app's own package.
                setAppPackageName(activity.packageName)
            }
            // The session id is also the PendingIntent request code, so each session gets its own
            // broadcast.
            id = installer.createSession(params)
            installer.openSession(id).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("base.apk", 0, apk.length()).use { out ->
                        input.copyTo(out, 65536)
                        // Flushes the written APK to disk before the session is committed.
                        session.fsync(out)
                    }
                }
                val intent = Intent(activity, InstallReceiver::class.java)
                    .setPackage(activity.packageName)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val pi = PendingIntent.getBroadcast(activity, id, intent, flags)
                session.commit(pi.intentSender)
            }
        } catch (_: Exception) {
            // A session that was created is abandoned, so its staged data does not stay allocated.
            if (id != -1) runCatching { activity.packageManager.packageInstaller.abandonSession(id) }
            fail(activity)
        }
    }

    private fun openUnknownSourcesSettings(activity: Activity) {
        val pkg = Uri.parse("package:${activity.packageName}")
        // Tried from most to least specific; this point is reached only on API 26+, where the
        // per-app screen exists.
        val intents = listOf(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pkg),
            Intent(Settings.ACTION_SECURITY_SETTINGS),
            Intent(Settings.ACTION_SETTINGS)
        )
        for (i in intents) {
            try {
                activity.startActivity(i)
                return
            } catch (e: ActivityNotFoundException) {
                // essai suivant
            }
        }
        // Reached only when no settings screen could be opened.
        fail(activity)
    }

    internal fun fail(context: Context) {
        Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show()
    }
}
