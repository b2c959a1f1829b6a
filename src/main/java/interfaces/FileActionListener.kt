/*
 * Single-method callback that takes a SavedAllFilesModel chosen to be opened.
 */
package interfaces

import com.b01t.pdfeditor.datalayers.model.SavedAllFilesModel

interface FileActionListener {
    fun openPdf(model: SavedAllFilesModel)
}
