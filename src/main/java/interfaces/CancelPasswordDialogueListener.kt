/*
 * One-method callback that is handed the Dialog on which a cancel happened.
 */
package interfaces

import android.app.Dialog

interface CancelPasswordDialogueListener {
    fun onCancel(dialog: Dialog)
}
