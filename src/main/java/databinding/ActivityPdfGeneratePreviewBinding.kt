/*
 * Binds the preview screen: a toolbar binding, a WebView, a create label and a banner binding, all
 * resolved once in the constructor.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatTextView
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of activity_pdf_generate_preview.xml.
 */
class ActivityPdfGeneratePreviewBinding(val root: View) {
    val tbCustom = LayoutToolbarBinding(root.findViewById(R.id.tbCustom))
    val webView: WebView = root.findViewById(R.id.webView)
    val tvCreate: AppCompatTextView = root.findViewById(R.id.tvCreate)
    /**
     * The banner binding looks up bannerContainer inside this view, so that id must sit under
     * bannerLayout.
     */
    val bannerLayout = LayoutBannerBinding(root.findViewById(R.id.bannerLayout))

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityPdfGeneratePreviewBinding =
            ActivityPdfGeneratePreviewBinding(inflater.inflate(R.layout.activity_pdf_generate_preview, null, false))
    }
}
