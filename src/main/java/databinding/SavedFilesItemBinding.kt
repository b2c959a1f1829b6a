/*
 * Binds one saved-file row: an options icon with its divider, and labels for date, name, path and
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
 * Hand-written view binding of saved_files_item.xml.
 */
class SavedFilesItemBinding(val root: View) {
    val ivOptions: ImageView = root.findViewById(R.id.ivOptions)
    val optionsDivider: View = root.findViewById(R.id.optionsDivider)
    val tvDate: TextView = root.findViewById(R.id.tvDate)
    val tvFileName: TextView = root.findViewById(R.id.tvFileName)
    val tvFilePath: TextView = root.findViewById(R.id.tvFilePath)
    val tvTime: TextView = root.findViewById(R.id.tvTime)

    companion object {
        // Receives the parent so the row's layout attributes resolve against it; attachToParent
        // decides whether the inflater also adds the row to that parent.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SavedFilesItemBinding =
            SavedFilesItemBinding(inflater.inflate(R.layout.saved_files_item, parent, attachToParent))
    }
}
