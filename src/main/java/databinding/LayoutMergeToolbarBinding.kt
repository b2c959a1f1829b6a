/*
 * Wraps the merge screen's toolbar: root is cast to Toolbar, and the title, the search field with
 * its clear and search icons, the sort icon and the save label are found inside it.
 */
package databinding

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of layout_merge_toolbar.xml.
 */
class LayoutMergeToolbarBinding(val root: View) {
    /**
     * A view that is not a Toolbar fails this cast when the binding is built.
     */
    val tbCustomMerge: Toolbar = root as Toolbar
    val ivBackArrow: AppCompatImageView = root.findViewById(R.id.ivBackArrow)
    val tvToolbarTitle: AppCompatTextView = root.findViewById(R.id.tvToolbarTitle)
    val edtSearch: AppCompatEditText = root.findViewById(R.id.edtSearch)
    val ivClearSearch: AppCompatImageView = root.findViewById(R.id.ivClearSearch)
    val ivSearch: AppCompatImageView = root.findViewById(R.id.ivSearch)
    val ivSorting: AppCompatImageView = root.findViewById(R.id.ivSorting)
    val tvSave: AppCompatTextView = root.findViewById(R.id.tvSave)
}
