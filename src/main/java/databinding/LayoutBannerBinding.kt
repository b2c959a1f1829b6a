/*
 * Wraps an inflated banner view and finds its bannerContainer FrameLayout once.
 */
package databinding

import android.view.View
import android.widget.FrameLayout
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of layout_banner.xml.
 */
class LayoutBannerBinding(val root: View) {
    val bannerContainer: FrameLayout = root.findViewById(R.id.bannerContainer)
}
