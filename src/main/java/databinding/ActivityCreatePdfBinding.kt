/*
 * Looks up the views of the create-PDF screen once, when the binding is built, and keeps them as
 * fields; the toolbar include is wrapped in its own binding. inflate builds the tree with no
 * parent, so the caller must attach root itself, for example through setContentView.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of activity_create_pdf.xml.
 */
class ActivityCreatePdfBinding(val root: View) {
    val tbCustom = LayoutToolbarTitleBinding(root.findViewById(R.id.tbCustom))
    val edtTitle: AppCompatEditText = root.findViewById(R.id.edtTitle)
    val tvTitleError: AppCompatTextView = root.findViewById(R.id.tvTitleError)
    val rgTitlePosition: RadioGroup = root.findViewById(R.id.rgTitlePosition)
    val rlDescription: RelativeLayout = root.findViewById(R.id.rlDescription)
    val edtDescription: AppCompatEditText = root.findViewById(R.id.edtDescription)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityCreatePdfBinding =
            ActivityCreatePdfBinding(inflater.inflate(R.layout.activity_create_pdf, null, false))
    }
}
