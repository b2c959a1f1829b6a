/*
 * Checks and requests runtime permissions and shows the dialogs that explain them. Both public
 * dialog methods go through showDialog, which first dismisses the dialog held in permissionDialog
 * and then stores the new one, so only one is tracked at a time. dismissPermissionDialog lets a
 * screen close it from outside.
 */
package app.dialogs

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.b01t.pdfeditor.R

/**
 * Runtime permission checks and the dialogs that explain them; at most one dialog shows at a time.
 */
object PermissionHelper {

    /**
     * This lives in a singleton, so it holds the dialog, and through it the activity, until it is
     * dismissed or replaced.
     */
    private var permissionDialog: AlertDialog? = null

    /**
     * True only if every permission is granted; an empty array gives true.
     */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * True if any one permission needs a rationale; an empty array gives false.
     */
    fun shouldShowRationale(activity: Activity, permissions: Array<String>): Boolean =
        permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    fun dismissPermissionDialog() {
        permissionDialog?.dismiss()
        permissionDialog = null
    }

    /** Explains a refused permission; the positive button usually asks again or opens settings. */
    fun showPermissionsDialog(
        activity: Activity,
        title: String,
        message: String,
        onPositive: (View) -> Unit,
        onNegative: (View) -> Unit
    ) {
        showDialog(
            activity, title, message, activity.getString(R.string.skip_for_permission_dialog),
            activity.getString(R.string.allow_for_permission_dialog), onPositive, onNegative
        )
    }

    /** Asks for storage access; only the positive button has an action. */
    fun showStoragePermissionDialog(
        activity: Activity,
        title: String,
        message: String,
        negativeText: String,
        positiveText: String,
        onPositive: (View) -> Unit
    ) {
        // The empty lambda means the negative button only closes the dialog.
        showDialog(activity, title, message, negativeText, positiveText, onPositive) {}
    }

    private fun showDialog(
        activity: Activity,
        title: String,
        message: String,
        negativeText: String,
        positiveText: String,
        onPositive: (View) -> Unit,
        onNegative: (View) -> Unit
    ) {
        dismissPermissionDialog()
        // The buttons get null listeners here. The real handlers are attached in the show
        // listener, because getButton returns the buttons only once the dialog has been shown.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText, null)
            .setNegativeButton(negativeText, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Dismissing here does not clear permissionDialog. It keeps the closed dialog
                // until the next showDialog or dismissPermissionDialog call.
                dialog.dismiss()
                onPositive(it)
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                dialog.dismiss()
                onNegative(it)
            }
        }
        permissionDialog = dialog
        dialog.show()
    }
}
