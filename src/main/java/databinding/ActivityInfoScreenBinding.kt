/*
 * Binds only the toolbar of the info screen; the view with id tbCustom is wrapped in
 * LayoutToolbarTitleBinding, which requires it to be a Toolbar.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of activity_info_screen.xml.
 */
class ActivityInfoScreenBinding(val root: View) {
    val tbCustom = LayoutToolbarTitleBinding(root.findViewById(R.id.tbCustom))

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityInfoScreenBinding =
            ActivityInfoScreenBinding(inflater.inflate(R.layout.activity_info_screen, null, false))
    }
}
