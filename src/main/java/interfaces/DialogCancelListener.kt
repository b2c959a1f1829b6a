/*
 * Single-method callback that takes a ShowAllPdfModel chosen to be opened.
 */
package interfaces

import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel

interface DialogCancelListener {
    fun openPdf(model: ShowAllPdfModel)
}
