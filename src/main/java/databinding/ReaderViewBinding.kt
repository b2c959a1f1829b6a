/*
 * Binds reader_view.xml, holding only the MuPDFReaderView found under readerView; inflate builds
 * it with no parent, so the caller attaches root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import com.artifex.mupdfdemo.MuPDFReaderView
import com.b01t.pdfeditor.R

/**
 * Hand-written view binding of reader_view.xml.
 */
class ReaderViewBinding(val root: View) {
    val readerView: MuPDFReaderView = root.findViewById(R.id.readerView)

    companion object {
        fun inflate(inflater: LayoutInflater): ReaderViewBinding =
            ReaderViewBinding(inflater.inflate(R.layout.reader_view, null, false))
    }
}
