/*
 * Wraps an inflated ad view and keeps its flAdContainer FrameLayout, found once.
 */
package databinding

import android.view.View
import android.widget.FrameLayout
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of layout_home_ad.xml.
 */
class LayoutHomeAdBinding(val root: View) {
    val flAdContainer: FrameLayout = root.findViewById(R.id.flAdContainer)
}
