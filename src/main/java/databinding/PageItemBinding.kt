/*
 * Binds one page cell: a page image, a selection mark and overlay, and a page-number label.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of page_item.xml.
 */
class PageItemBinding(val root: View) {
    val ivPage: ImageView = root.findViewById(R.id.ivPage)
    val selectedMark: ImageView = root.findViewById(R.id.selectedMark)
    val selectedOverlay: View = root.findViewById(R.id.selectedOverlay)
    val tvPageNumber: TextView = root.findViewById(R.id.tvPageNumber)

    companion object {
        // Unlike the screen bindings, this passes the parent to the inflater, so the root's layout
        // attributes resolve against it; attachToParent decides whether the inflater also adds the
        // view.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PageItemBinding =
            PageItemBinding(inflater.inflate(R.layout.page_item, parent, attachToParent))
    }
}
