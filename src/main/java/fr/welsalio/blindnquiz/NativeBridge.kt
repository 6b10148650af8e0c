/*
 * The bridge gives page script vibration, sharing and a few read-only values through WebView's
 * JavascriptInterface. Each vibration and share call first asks the injected isTrusted callback,
 * clamps its input against the companion limits, then calls the system vibrator or the onShare
 * callback. Only platform() answers without a trust check. Share calls keep a timestamp in
 * lastShareAt to throttle repeats.
 */
package fr.welsalio.blindnquiz

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.webkit.JavascriptInterface

/**
 * Pont natif ↔ JS. Toutes les entrées venant du
 * renderer distant sont non fiables : tailles, durées et origines sont
 * bornées ici. Les appels sont rejetés si l'origine courante n'est plus de
 * confiance (cf. [isTrusted]).
 */
class NativeBridge(
    private val context: Context,
    private val isTv: Boolean,
    private val isTrusted: () -> Boolean,
    private val onShare: (String) -> Unit,
) {
    companion object {
        private const val MAX_PULSE_MS = 400L
        private const val MAX_PATTERN_STEPS = 12
        private const val MAX_PATTERN_TOTAL_MS = 1200L
        private const val MAX_SHARE_CHARS = 600
        private const val SHARE_COOLDOWN_MS = 1500L
    }

    /**
     * This is resolved on first use and stays null when the system service is absent, which makes
     * both vibration methods return silently.
     */
    private val vibrator: Vibrator? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    /**
     * This is volatile so that the cooldown timestamp written by one call is visible to later
     * calls on other threads.
     */
    @Volatile private var lastShareAt = 0L

    @JavascriptInterface
    fun vibrate(ms: Int) {
        if (!isTrusted()) return
        // For example, 0 becomes 1 and 5000 becomes 400.
        val duration = ms.toLong().coerceIn(1L, MAX_PULSE_MS)
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(duration)
        }
    }

    @JavascriptInterface
    fun vibratePattern(csv: String?) {
        if (!isTrusted() || csv == null || csv.length > 120) return
        // Non-numeric entries are dropped, the first 12 numbers are kept, and each is clamped:
        // "100, x,900" gives [100, 400].
        val steps = csv.split(',')
            .mapNotNull { it.trim().toLongOrNull() }
            .take(MAX_PATTERN_STEPS)
            .map { it.coerceIn(0L, MAX_PULSE_MS) }
        // The total is checked after clamping, so 12 steps of 400 (4800) are rejected.
        if (steps.isEmpty() || steps.sum() > MAX_PATTERN_TOTAL_MS) return
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        // Délai initial nul : les pas alternent ensuite vibration / pause.
        val timings = longArrayOf(0L) + steps.toLongArray()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat index of -1 plays the waveform once.
            v.vibrate(VibrationEffect.createWaveform(timings, -1))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(timings, -1)
        }
    }

    @JavascriptInterface
    fun share(title: String?, text: String?, url: String?) {
        if (!isTrusted() || isTv) return
        val now = SystemClock.elapsedRealtime()
        if (now - lastShareAt < SHARE_COOLDOWN_MS) return
        // The timestamp is set before the body is checked, so even a share that ends up empty
        // starts the cooldown.
        lastShareAt = now
        val safeUrl = url?.takeIf { MainActivity.isAppUrl(it) }
        // A text of " Hi " with an accepted url gives "Hi <url>", cut to 600 characters.
        val body = listOfNotNull(text?.trim()?.takeIf { it.isNotEmpty() }, safeUrl)
            .joinToString(" ")
            .take(MAX_SHARE_CHARS)
        if (body.isEmpty()) return
        onShare(body)
    }

    @JavascriptInterface
    fun platform(): String = if (isTv) "tv" else "phone"

    @JavascriptInterface
    fun appVersion(): String = if (isTrusted()) "${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}" else ""

    @JavascriptInterface
    fun pushToken(): String = if (isTrusted()) (Push.token ?: "") else ""
}
