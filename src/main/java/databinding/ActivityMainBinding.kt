/*
 * Binds the home screen: its toolbar and ad container come wrapped in their own bindings, and the
 * rest are plain view references found in the constructor.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of activity_main.xml.
 */
class ActivityMainBinding(val root: View) {
    /**
     * tbMain must resolve to a Toolbar, since LayoutHomeToolbarBinding casts its root; otherwise
     * construction throws ClassCastException.
     */
    val tbMain = LayoutHomeToolbarBinding(root.findViewById(R.id.tbMain))
    val llMainContent: LinearLayout = root.findViewById(R.id.llMainContent)
    val tvHomeHeading: AppCompatTextView = root.findViewById(R.id.tvHomeHeading)
    val rlPdfEditor: RelativeLayout = root.findViewById(R.id.rlPdfEditor)
    val clPdfTools: ConstraintLayout = root.findViewById(R.id.clPdfTools)
    val clMyPdf: ConstraintLayout = root.findViewById(R.id.clMyPdf)
    /**
     * The ad slot binding then finds flAdContainer only inside this included view, not across the
     * whole screen.
     */
    val includeAdLayout = LayoutHomeAdBinding(root.findViewById(R.id.includeAdLayout))

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
