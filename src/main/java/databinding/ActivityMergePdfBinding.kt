/*
 * Binds the merge screen: a status bar and a toolbar, each wrapped in a nested binding, plus an
 * anchor view and the EmptyRecyclerView listing PDFs.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import app.views.EmptyRecyclerView
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of activity_merge_pdf.xml.
 */
class ActivityMergePdfBinding(val root: View) {
    val statusBarLayout = LayoutStatusBarBinding(root.findViewById(R.id.statusBarLayout))
    /**
     * The nested binding casts this view to Toolbar, so the include's root must be one.
     */
    val tbCustomMerge = LayoutMergeToolbarBinding(root.findViewById(R.id.tbCustomMerge))
    val sortAnchor: View = root.findViewById(R.id.sortAnchor)
    val pdfListView: EmptyRecyclerView = root.findViewById(R.id.pdfListView)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMergePdfBinding =
            ActivityMergePdfBinding(inflater.inflate(R.layout.activity_merge_pdf, null, false))
    }
}
