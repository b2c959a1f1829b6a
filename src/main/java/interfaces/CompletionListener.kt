/*
 * Callback handed the entered password text, its dialog, and the label where an error can be
 * shown.
 */
package interfaces

import android.app.Dialog
import androidx.appcompat.widget.AppCompatTextView

interface CompletionListener {
    fun onPasswordEntered(text: String, dialog: Dialog, errorView: AppCompatTextView)
}
