/*
 * Binds the screen that lists all PDFs: a status bar binding, a toolbar binding with search views,
 * an anchor view and an EmptyRecyclerView.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import app.views.EmptyRecyclerView
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of activity_show_all_pdf.xml.
 */
class ActivityShowAllPdfBinding(val root: View) {
    val statusBarLayout = LayoutStatusBarBinding(root.findViewById(R.id.statusBarLayout))
    /**
     * LayoutAllPdfToolbarBinding requires this view to be a Toolbar holding the search and sort
     * views.
     */
    val tbCustom = LayoutAllPdfToolbarBinding(root.findViewById(R.id.tbCustom))
    val anchorView: View = root.findViewById(R.id.anchorView)
    val recyclerView: EmptyRecyclerView = root.findViewById(R.id.recyclerView)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityShowAllPdfBinding =
            ActivityShowAllPdfBinding(inflater.inflate(R.layout.activity_show_all_pdf, null, false))
    }
}
