/*
 * Wraps the my-work toolbar: root is cast to Toolbar, and the back arrow, title, search field,
 * clear and search icons and sort icon are found inside it.
 */
package databinding

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of layout_my_work_toolbar.xml.
 */
class LayoutMyWorkToolbarBinding(val root: View) {
    /**
     * A root of any other type throws ClassCastException here.
     */
    val tbCustom: Toolbar = root as Toolbar
    val ivBackArrow: AppCompatImageView = root.findViewById(R.id.ivBackArrow)
    val tvGetFilesTitle: AppCompatTextView = root.findViewById(R.id.tvGetFilesTitle)
    val etSearch: AppCompatEditText = root.findViewById(R.id.etSearch)
    val ivClearSearch: AppCompatImageView = root.findViewById(R.id.ivClearSearch)
    val ivSearch: AppCompatImageView = root.findViewById(R.id.ivSearch)
    val ivSorting: AppCompatImageView = root.findViewById(R.id.ivSorting)
}
