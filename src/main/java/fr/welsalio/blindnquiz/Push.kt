package fr.welsalio.blindnquiz

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Notifications push : enregistrement du jeton FCM et affichage des messages.
 *
 * Tant que Firebase n'est pas initialisé, [configured] est faux et aucun
 * jeton n'est demandé.
 */
object Push {
  private const val CHANNEL_ID = "bnq_social"

  /** Extra d'intent : URL à ouvrir au tap sur la notification. */
  const val EXTRA_URL = "fr.welsalio.blindnquiz.PUSH_URL"

  @Volatile var token: String? = null
    private set
  @Volatile private var listener: ((String) -> Unit)? = null

  // Un jeton FCM est une chaîne stricte ; on valide avant transmission au JS.
  private val TOKEN_RE = Regex("^[\\w:.-]{20,4096}$")

  /** True si le SDK Firebase est initialisé dans ce build. */
  fun configured(context: Context): Boolean =
    try { FirebaseApp.getApps(context).isNotEmpty() } catch (e: Exception) { false }

  /** Enregistre l'écouteur et récupère le jeton courant si le SDK est prêt. */
  fun start(context: Context, onToken: (String) -> Unit) {
    // The listener is stored even when Firebase is absent, so a later update() still reaches it.
    listener = onToken
    if (!configured(context)) return
    try {
      // Asynchronous; a failed task or null result leaves the stored token unchanged.
      FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        if (task.isSuccessful) task.result?.let(::update)
      }
    } catch (e: Exception) { /* SDK indisponible : ignoré */ }
  }

  /**
   * Only the listener is cleared; the last token stays readable.
   */
  fun stop() { listener = null }

  fun update(newToken: String) {
    // Invalid tokens are ignored entirely: neither stored nor passed to the listener.
    if (!TOKEN_RE.matches(newToken)) return
    token = newToken
    listener?.invoke(newToken)
  }

  fun ensureChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = context.getSystemService(NotificationManager::class.java) ?: return
    // Only creates the channel when it is missing, so its user-facing settings are not reset on
    // each call.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return
    val ch = NotificationChannel(
      CHANNEL_ID,
      context.getString(R.string.push_channel),
      NotificationManager.IMPORTANCE_HIGH,
    )
    ch.description = context.getString(R.string.push_channel_desc)
    nm.createNotificationChannel(ch)
  }

  /** Affiche une notification ; le tap ouvre l'activité sur l'URL du deep link. */
  fun show(context: Context, title: String, body: String, url: String, tag: String) {
    ensureChannel(context)
    val open = Intent(context, MainActivity::class.java)
      .setAction(Intent.ACTION_VIEW)
      .putExtra(EXTRA_URL, url)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    // Using the tag hash as request code keeps one PendingIntent per tag; FLAG_UPDATE_CURRENT
    // makes the same tag carry the latest URL.
    val pi = PendingIntent.getActivity(context, tag.hashCode(), open, flags)

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      @Suppress("DEPRECATION")
      Notification.Builder(context, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL)
    }
    val n = builder
      .setSmallIcon(R.drawable.ic_launcher_monochrome)
      .setColor(0xFFFFC23D.toInt())
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setContentIntent(pi)
      .build()
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    // With a fixed id of 1, a message with the same tag replaces the earlier one; a refused
    // permission drops it silently.
    try { nm.notify(tag, 1, n) } catch (se: SecurityException) { /* POST_NOTIFICATIONS refusée */ }
  }
}
