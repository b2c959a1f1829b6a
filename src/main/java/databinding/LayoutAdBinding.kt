package databinding

import android.view.View
import android.widget.FrameLayout
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of layout_ad.xml.
 */
class LayoutAdBinding(val root: View) {
    val adContainer: FrameLayout = root.findViewById(R.id.adContainer)
}
