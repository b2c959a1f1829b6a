/*
 * Wraps the title toolbar used by the create, info, split and remove-page bindings: root is cast
 * to Toolbar, and the back arrow, title, preview and save views are found inside it.
 */
package databinding

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of layout_toolbar_title.xml.
 */
class LayoutToolbarTitleBinding(val root: View) {
    val tbCustom: Toolbar = root as Toolbar
    val ivBackArrow: AppCompatImageView = root.findViewById(R.id.ivBackArrow)
    val tvToolbarTitle: AppCompatTextView = root.findViewById(R.id.tvToolbarTitle)
    val tvPreview: AppCompatTextView = root.findViewById(R.id.tvPreview)
    val tvSave: AppCompatTextView = root.findViewById(R.id.tvSave)
}
