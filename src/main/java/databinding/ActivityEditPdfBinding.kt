/*
 * Gathers the edit-PDF screen's views: its toolbar binding, the area that holds the PDF view, a
 * loading label, the tool icons, and the page counter with its seek bar. Every lookup runs in the
 * constructor, so any id absent from the inflated tree, or a view of another type, fails there
 * with an exception rather than later when the field is used.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of activity_edit_pdf.xml.
 */
class ActivityEditPdfBinding(val root: View) {
    /**
     * The view with id tbCustom must be a Toolbar, because LayoutEditPdfToolbarBinding casts its
     * root to one.
     */
    val tbCustom = LayoutEditPdfToolbarBinding(root.findViewById(R.id.tbCustom))
    val rlPdfView: RelativeLayout = root.findViewById(R.id.rlPdfView)
    val loadingView: AppCompatTextView = root.findViewById(R.id.loadingView)
    val ivInfo: AppCompatImageView = root.findViewById(R.id.ivInfo)
    val ivEditPdf: AppCompatImageView = root.findViewById(R.id.ivEditPdf)
    val toolsPanel: LinearLayout = root.findViewById(R.id.toolsPanel)
    val ivHighlightContent: AppCompatImageView = root.findViewById(R.id.ivHighlightContent)
    val ivUnderlineContent: AppCompatImageView = root.findViewById(R.id.ivUnderlineContent)
    val ivStrikeContent: AppCompatImageView = root.findViewById(R.id.ivStrikeContent)
    val ivDrawContent: AppCompatImageView = root.findViewById(R.id.ivDrawContent)
    val ivCopyContent: AppCompatImageView = root.findViewById(R.id.ivCopyContent)
    val pageCounter: AppCompatTextView = root.findViewById(R.id.pageCounter)
    /**
     * Only the SeekBar view is held here; its range and listener are not set by this binding.
     */
    val pageSeekBar: SeekBar = root.findViewById(R.id.pageSeekBar)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityEditPdfBinding =
            ActivityEditPdfBinding(inflater.inflate(R.layout.activity_edit_pdf, null, false))
    }
}
