package com.b01t.pdfeditor.activities

import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import java.util.Comparator

/**
 * Title order comes from cmp, which the caller passes in as case-insensitive.
 */
class TitleAscComparator(private val cmp: Comparator<String>) :
    Comparator<ShowAllPdfModel> {
    override fun compare(a1: ShowAllPdfModel, a2: ShowAllPdfModel): Int {
        return cmp.compare(a1.title, a2.title)
    }
}
