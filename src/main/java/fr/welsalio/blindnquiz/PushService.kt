package fr.welsalio.blindnquiz

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Réception FCM. onNewToken transmet le nouveau jeton à [Push] ;
 * onMessageReceived affiche une notif native.
 */
class PushService : FirebaseMessagingService() {
  override fun onNewToken(token: String) {
    Push.update(token)
  }

  override fun onMessageReceived(message: RemoteMessage) {
    // Validation côté client : une notif reçue d'un autre expéditeur FCM
    // ne doit pas pouvoir ouvrir une URL arbitraire.
    val d = message.data
    // A missing or blank title means no notification at all.
    val title = d["title"]?.take(80)?.ifBlank { null } ?: return
    val body = d["body"]?.take(240) ?: ""
    // Only in-app paths starting with a single "/" are kept, since "//" would name another host;
    // anything else opens "/".
    val url = d["url"]?.takeIf { URL_RE.matches(it) && !it.startsWith("//") } ?: "/"
    // Untagged messages share "bnq" and replace each other.
    val tag = d["tag"]?.takeIf { TAG_RE.matches(it) } ?: "bnq"
    Push.show(applicationContext, title, body, url, tag)
  }

  companion object {
    private val URL_RE = Regex("^/[A-Za-z0-9/_?=&%.-]{0,200}$")
    private val TAG_RE = Regex("^[A-Za-z0-9_-]{1,64}$")
  }
}
