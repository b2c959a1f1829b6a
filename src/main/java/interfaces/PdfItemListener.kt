/*
 * Single-method callback that reports which ShowAllPdfModel the user selected.
 */
package interfaces

import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel

interface PdfItemListener {
    fun onFileSelected(model: ShowAllPdfModel)
}
