/*
 * Holds the five views of the demo screen, each found once in the constructor from the given root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of activity_demo.xml.
 */
class ActivityDemoBinding(val root: View) {
    val ivAppLogo: AppCompatImageView = root.findViewById(R.id.ivAppLogo)
    val tvHeading: AppCompatTextView = root.findViewById(R.id.tvHeading)
    val tvDescription: AppCompatTextView = root.findViewById(R.id.tvDescription)
    val tvNavigate: AppCompatTextView = root.findViewById(R.id.tvNavigate)
    val tvSkip: AppCompatTextView = root.findViewById(R.id.tvSkip)

    companion object {
        // Inflates with no parent and without attaching, so the root element's layout attributes
        // are not applied until the caller adds root to a container.
        fun inflate(inflater: LayoutInflater): ActivityDemoBinding =
            ActivityDemoBinding(inflater.inflate(R.layout.activity_demo, null, false))
    }
}
