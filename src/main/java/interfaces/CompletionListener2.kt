/*
 * Callback handed the entered rename text together with its dialog and an error view.
 */
package interfaces

import android.app.Dialog
import androidx.appcompat.widget.AppCompatTextView

interface CompletionListener2 {
    fun onRenameEntered(text: String, dialog: Dialog, errorView: AppCompatTextView)
}
