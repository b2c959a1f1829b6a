/*
 * Callback that takes a ShowAllPdfModel together with its list position to open an options dialog.
 */
package interfaces

import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel

interface OpenChooseOptionDialogueInterface {
    fun openChooseOptionDialogue(model: ShowAllPdfModel, position: Int)
}
