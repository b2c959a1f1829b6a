/*
 * Binds the split screen: file details (name, location, date, time, page count), two radio
 * buttons, a page-number field with its title, hint and error labels, and nested bindings for the
 * status bar and the toolbar. Every field is filled from root in the constructor, so a missing id
 * or a view of the wrong type throws there.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of activity_split_pdf.xml.
 */
class ActivitySplitPdfBinding(val root: View) {
    val statusBar = LayoutSplitStatusBarBinding(root.findViewById(R.id.statusBar))
    val tbCustom = LayoutToolbarTitleBinding(root.findViewById(R.id.tbCustom))
    val tvFileName: AppCompatTextView = root.findViewById(R.id.tvFileName)
    val tvFileLocation: AppCompatTextView = root.findViewById(R.id.tvFileLocation)
    val tvDate: AppCompatTextView = root.findViewById(R.id.tvDate)
    val tvTime: AppCompatTextView = root.findViewById(R.id.tvTime)
    val tvTotalPages: AppCompatTextView = root.findViewById(R.id.tvTotalPages)
    /**
     * The two choices are separate AppCompatRadioButton fields; no RadioGroup is bound here.
     */
    val rbSinglePages: AppCompatRadioButton = root.findViewById(R.id.rbSinglePages)
    val rbSpecificRange: AppCompatRadioButton = root.findViewById(R.id.rbSpecificRange)
    val tvRangeTitle: AppCompatTextView = root.findViewById(R.id.tvRangeTitle)
    val etPageNumbers: AppCompatEditText = root.findViewById(R.id.etPageNumbers)
    val tvRangeHint: AppCompatTextView = root.findViewById(R.id.tvRangeHint)
    val tvError: AppCompatTextView = root.findViewById(R.id.tvError)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySplitPdfBinding =
            ActivitySplitPdfBinding(inflater.inflate(R.layout.activity_split_pdf, null, false))
    }
}
