/*
 * Wraps the home toolbar, casting root to Toolbar and finding three image views in it; a root of
 * another type throws ClassCastException.
 */
package databinding

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of layout_home_toolbar.xml.
 */
class LayoutHomeToolbarBinding(val root: View) {
    val tbMain: Toolbar = root as Toolbar
    val ivInApp: AppCompatImageView = root.findViewById(R.id.ivInApp)
    val ivRateHome: AppCompatImageView = root.findViewById(R.id.ivRateHome)
    val ivEnd: AppCompatImageView = root.findViewById(R.id.ivEnd)
}
