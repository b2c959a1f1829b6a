/*
 * Binds the PDF tools menu: four ConstraintLayout entries, a FrameLayout ad slot and a toolbar
 * binding, each found once from root when the binding is created.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of activity_pdf_tools.xml.
 */
class ActivityPdfToolsBinding(val root: View) {
    /**
     * LayoutToolbarBinding casts tbCustom to Toolbar and finds ivBackArrow and tvTitle inside it,
     * so those ids must exist under it.
     */
    val tbCustom = LayoutToolbarBinding(root.findViewById(R.id.tbCustom))
    val clMergePdf: ConstraintLayout = root.findViewById(R.id.clMergePdf)
    val clSplitPdf: ConstraintLayout = root.findViewById(R.id.clSplitPdf)
    val clRemovePage: ConstraintLayout = root.findViewById(R.id.clRemovePage)
    val clCreatePdf: ConstraintLayout = root.findViewById(R.id.clCreatePdf)
    val flNativeAd: FrameLayout = root.findViewById(R.id.flNativeAd)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityPdfToolsBinding =
            ActivityPdfToolsBinding(inflater.inflate(R.layout.activity_pdf_tools, null, false))
    }
}
