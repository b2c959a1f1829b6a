package databinding

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of layout_toolbar.xml (no binding generator runs in this build).
 */
class LayoutToolbarBinding(val root: View) {
    val tbCustom: Toolbar = root as Toolbar
    val ivBackArrow: AppCompatImageView = root.findViewById(R.id.ivBackArrow)
    val tvTitle: AppCompatTextView = root.findViewById(R.id.tvTitle)
}
