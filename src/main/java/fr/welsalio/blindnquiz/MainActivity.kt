package fr.welsalio.blindnquiz

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Activité unique : affiche le jeu web dans une WebView et y branche les
 * ponts natifs ([NativeBridge], [NativeAudio]), les notifications [Push] et
 * la mise à jour autonome ([AppUpdater]).
 */
class MainActivity : Activity() {
    companion object {
        private const val HOST = "app-host.example"
        private const val HOME = "https://$HOST/"

        /** Vrai pour une URL https sur exactement l'hôte de l'appli. */
        fun isAppUrl(url: String?): Boolean {
            val u = Uri.parse(url ?: return false)
            return u.scheme == "https" && u.host?.lowercase() == HOST
        }
    }

    private lateinit var web: WebView
    private lateinit var audio: NativeAudio
    private var offline: AlertDialog? = null

    /**
     * Page affichée, tenue à jour par le WebViewClient : les ponts la lisent
     * sur le thread JS, où la WebView ne doit pas être appelée.
     */
    @Volatile private var pageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        web = WebView(this)
        setContentView(web)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                pageUrl = url
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                pageUrl = url
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) showOffline()
            }
        }

        val isTrusted = { isAppUrl(pageUrl) }
        val isTv = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION
        audio = NativeAudio(this, isTrusted, ::emit)
        web.addJavascriptInterface(NativeBridge(this, isTv, isTrusted, ::share), "BNQNative")
        web.addJavascriptInterface(audio, "BNQAudio")

        Push.ensureChannel(this)
        Push.start(this) { token -> emit("window.__bnqPush&&window.__bnqPush('$token')") }
        // Sans cette permission, Push.show abandonne les notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && savedInstanceState == null &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        web.loadUrl(pushUrl(intent) ?: HOME)
        AppUpdater.onLaunch(this)
    }

    /** Tap sur une notification alors que l'activité tourne déjà. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        pushUrl(intent)?.let(web::loadUrl)
    }

    override fun onResume() {
        super.onResume()
        AppUpdater.onResume(this)
    }

    override fun onDestroy() {
        audio.release()
        Push.stop()
        web.destroy()
        super.onDestroy()
    }

    /** URL du deep link d'une notification (chemin déjà vérifié par PushService). */
    private fun pushUrl(intent: Intent?): String? =
        intent?.getStringExtra(Push.EXTRA_URL)?.takeIf { it.startsWith("/") }?.let { "https://$HOST$it" }

    /** Script vers la page, toujours sur le thread principal. */
    private fun emit(js: String) {
        runOnUiThread { web.evaluateJavascript(js, null) }
    }

    private fun share(body: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body)
        runOnUiThread { startActivity(Intent.createChooser(send, null)) }
    }

    /** Écran hors ligne : un seul dialogue à la fois, « Réessayer » recharge la page. */
    private fun showOffline() {
        if (offline?.isShowing == true) return
        offline = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.offline_title)
            .setMessage(R.string.offline_message)
            .setCancelable(false)
            .setPositiveButton(R.string.offline_retry) { _, _ -> web.reload() }
            .show()
    }
}
