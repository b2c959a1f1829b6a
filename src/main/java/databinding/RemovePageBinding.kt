/*
 * Binds the remove-page screen: a title toolbar binding, file details (name, location, date, time,
 * page count), a pages header, a FrameLayout around the RecyclerView of pages, and an ad binding.
 * All lookups happen in the constructor, so a missing id fails when the binding is made.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of remove_page.xml.
 */
class RemovePageBinding(val root: View) {
    val tbCustom = LayoutToolbarTitleBinding(root.findViewById(R.id.tbCustom))
    val tvFileName: AppCompatTextView = root.findViewById(R.id.tvFileName)
    val tvFileLocation: AppCompatTextView = root.findViewById(R.id.tvFileLocation)
    val tvDate: AppCompatTextView = root.findViewById(R.id.tvDate)
    val tvTime: AppCompatTextView = root.findViewById(R.id.tvTime)
    val tvTotalPages: AppCompatTextView = root.findViewById(R.id.tvTotalPages)
    val pagesHeader: AppCompatTextView = root.findViewById(R.id.pagesHeader)
    val pagesContainer: FrameLayout = root.findViewById(R.id.pagesContainer)
    /**
     * rvPages is typed as a plain RecyclerView, unlike the list screens' EmptyRecyclerView.
     */
    val rvPages: RecyclerView = root.findViewById(R.id.rvPages)
    val adLayout = LayoutAdBinding(root.findViewById(R.id.adLayout))

    companion object {
        fun inflate(inflater: LayoutInflater): RemovePageBinding =
            RemovePageBinding(inflater.inflate(R.layout.remove_page, null, false))
    }
}
