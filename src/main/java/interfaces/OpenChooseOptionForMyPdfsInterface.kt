/*
 * Callback that takes a SavedAllFilesModel together with its list position to open an options
 * dialog.
 */
package interfaces

import com.b01t.pdfeditor.datalayers.model.SavedAllFilesModel

interface OpenChooseOptionForMyPdfsInterface {
    fun openChooseOptionDialogue(model: SavedAllFilesModel, position: Int)
}
