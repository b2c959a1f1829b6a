/*
 * Binds one row of the all-PDF list: a selection icon and labels for date, file name, path and
 * time.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of show_all_pdf_item.xml.
 */
class ShowAllPdfItemBinding(val root: View) {
    val ivSelect: ImageView = root.findViewById(R.id.ivSelect)
    val tvDate: TextView = root.findViewById(R.id.tvDate)
    val tvFileName: TextView = root.findViewById(R.id.tvFileName)
    val tvFilePath: TextView = root.findViewById(R.id.tvFilePath)
    val tvTime: TextView = root.findViewById(R.id.tvTime)

    companion object {
        // The parent and attach flag go straight to LayoutInflater.inflate; when a parent is
        // given, the row's layout attributes resolve against it.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ShowAllPdfItemBinding =
            ShowAllPdfItemBinding(inflater.inflate(R.layout.show_all_pdf_item, parent, attachToParent))
    }
}
