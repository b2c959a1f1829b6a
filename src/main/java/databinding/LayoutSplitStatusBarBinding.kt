package databinding

import android.view.View
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of layout_split_status_bar.xml.
 */
class LayoutSplitStatusBarBinding(val root: View) {
    val viewStatusBar: View = root.findViewById(R.id.viewStatusBar)
}
