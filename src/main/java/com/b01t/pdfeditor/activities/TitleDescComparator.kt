package com.b01t.pdfeditor.activities

import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import java.util.Comparator

/**
 * Passing the second title before the first to cmp reverses the given title order, so with
 * case-insensitive order "b" sorts ahead of "A".
 */
class TitleDescComparator(private val cmp: Comparator<String>) :
    Comparator<ShowAllPdfModel> {
    override fun compare(a1: ShowAllPdfModel, a2: ShowAllPdfModel): Int {
        return cmp.compare(a2.title, a1.title)
    }
}
