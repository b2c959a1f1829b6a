/*
 * Binds the remove-page list screen: a toolbar binding, a sort anchor view, an EmptyRecyclerView
 * and an ad binding, all looked up in the constructor.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import app.views.EmptyRecyclerView
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of activity_remove_page_pdf_list.xml.
 */
class ActivityRemovePagePdfListBinding(val root: View) {
    val tbCustom = LayoutRemoveListToolbarBinding(root.findViewById(R.id.tbCustom))
    val sortAnchor: View = root.findViewById(R.id.sortAnchor)
    val pdfRecyclerView: EmptyRecyclerView = root.findViewById(R.id.pdfRecyclerView)
    /**
     * LayoutAdBinding then finds adContainer only inside the adBanner view, not across the whole
     * screen.
     */
    val adBanner = LayoutAdBinding(root.findViewById(R.id.adBanner))

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityRemovePagePdfListBinding =
            ActivityRemovePagePdfListBinding(inflater.inflate(R.layout.activity_remove_page_pdf_list, null, false))
    }
}
