/*
 * Mutable record describing a saved file, with every field starting empty or zero.
 */
package com.b01t.pdfeditor.datalayers.model

class SavedAllFilesModel {
    var filePath: String = ""
    var fileType: String = ""
    var fileName: String = ""
    var size: String = ""
    var date: Long = 0
    var listType: String = ""
}
