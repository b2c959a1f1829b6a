/*
 * Binds the split list screen: a status bar binding, a toolbar binding, a popup anchor view and an
 * EmptyRecyclerView for the PDFs, all looked up once.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import app.views.EmptyRecyclerView
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of activity_split_pdf_list.xml.
 */
class ActivitySplitPdfListBinding(val root: View) {
    val statusBarLayout = LayoutStatusBarBinding(root.findViewById(R.id.statusBarLayout))
    /**
     * The view with id tbCustom must be a Toolbar, because LayoutSplitListToolbarBinding casts it.
     */
    val tbCustom = LayoutSplitListToolbarBinding(root.findViewById(R.id.tbCustom))
    val popupAnchor: View = root.findViewById(R.id.popupAnchor)
    val rvPdfList: EmptyRecyclerView = root.findViewById(R.id.rvPdfList)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySplitPdfListBinding =
            ActivitySplitPdfListBinding(inflater.inflate(R.layout.activity_split_pdf_list, null, false))
    }
}
