/*
 * Binds a row of selecting_text_item.xml: one selection image and one text label, found once from
 * the inflated root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of selecting_text_item.xml.
 */
class SelectingTextItemBinding(val root: View) {
    val ivSelection: ImageView = root.findViewById(R.id.ivSelection)
    val tvText: TextView = root.findViewById(R.id.tvText)

    companion object {
        // Passes the parent through to the inflater, so the row gets its layout params from it.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SelectingTextItemBinding =
            SelectingTextItemBinding(inflater.inflate(R.layout.selecting_text_item, parent, attachToParent))
    }
}
