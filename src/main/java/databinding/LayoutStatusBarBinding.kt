package databinding

import android.view.View
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of layout_status_bar.xml.
 */
class LayoutStatusBarBinding(val root: View) {
    val statusBarView: View = root.findViewById(R.id.statusBarView)
}
