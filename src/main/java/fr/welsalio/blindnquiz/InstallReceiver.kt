package fr.welsalio.blindnquiz

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Reçoit le résultat de la session PackageInstaller (voir AppUpdater).
 * STATUS_PENDING_USER_ACTION : le système demande confirmation à l'utilisateur.
 * Succès et abandon sont silencieux ; tout autre échec est signalé.
 */
class InstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status is treated as a failure and reported.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The typed lookup exists only from API 33; older versions use the deprecated
                // untyped one.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                // Required because the confirmation screen is started from a receiver context, not
                // an activity.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    // If the system supplied no confirmation intent, nothing is shown and no error
                    // is reported.
                    if (confirm != null) context.startActivity(confirm)
                } catch (_: Exception) {
                    AppUpdater.fail(context)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> Unit
            PackageInstaller.STATUS_FAILURE_ABORTED -> Unit // abandon volontaire de l'utilisateur
            else -> AppUpdater.fail(context)
        }
    }
}
