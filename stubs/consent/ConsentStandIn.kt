/*
 * Stand-in for the user-messaging (consent) platform, which no registry here serves: the form is a
 * plain dialog and nothing is sent anywhere.
 */
package consent

import android.app.Activity
import androidx.appcompat.app.AlertDialog

object ConsentStandIn {
    fun showConsentForm(activity: Activity, onDismissed: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("Consent")
            .setMessage("Ads personalisation consent")
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { onDismissed() }
            .show()
    }
}
