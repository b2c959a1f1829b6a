/*
 * Describes one listed PDF: path, names, size, modification time and selection state.
 */
package com.b01t.pdfeditor.datalayers.model

class ShowAllPdfModel(

    var filePath: String,
    var name: String,
    var title: String,
    var size: String,
    var dateModified: Long,
    var isSelected: Boolean
)
