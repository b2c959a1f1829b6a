package com.b01t.pdfeditor.activities

import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import java.util.Comparator

/**
 * Title order comes from cmp, which the caller passes in as case-insensitive. Other element types
 * throw on the cast.
 */
class TitleAscComparator(private val cmp: Comparator<String>) :
    Comparator<Any> {
    override fun compare(a1: Any, a2: Any): Int {
        val s1 = (a1 as ShowAllPdfModel).title
        val s2 = (a2 as ShowAllPdfModel).title
        return cmp.compare(s1, s2)
    }
}
