/*
 * Wraps the edit screen's toolbar: root is cast to Toolbar, and the back, cancel, erase, done and
 * save views plus the tool title are found inside it when the binding is made.
 */
package databinding

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of layout_edit_pdf_toolbar.xml.
 */
class LayoutEditPdfToolbarBinding(val root: View) {
    /**
     * Throws ClassCastException if the view handed in is not a Toolbar.
     */
    val tbCustom: Toolbar = root as Toolbar
    val ivBackArrow: AppCompatImageView = root.findViewById(R.id.ivBackArrow)
    val ivCancel: AppCompatImageView = root.findViewById(R.id.ivCancel)
    val tvToolTitle: AppCompatTextView = root.findViewById(R.id.tvToolTitle)
    val ivEraseEditable: AppCompatImageView = root.findViewById(R.id.ivEraseEditable)
    val tvErase: AppCompatTextView = root.findViewById(R.id.tvErase)
    val ivDone: AppCompatImageView = root.findViewById(R.id.ivDone)
    val tvSavePdfFile: AppCompatTextView = root.findViewById(R.id.tvSavePdfFile)
}
