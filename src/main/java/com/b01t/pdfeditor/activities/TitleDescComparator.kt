package com.b01t.pdfeditor.activities

import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import java.util.Comparator

/**
 * Passing s2 before s1 to cmp reverses the given title order, so with case-insensitive order "b"
 * sorts ahead of "A".
 */
class TitleDescComparator(c: Comparator<String>) :
    Comparator<Any> {
    private val cmp: Comparator<String>
    override fun compare(a1: Any, a2: Any): Int {
        val s1 = (a1 as ShowAllPdfModel).title
        val s2 = (a2 as ShowAllPdfModel).title
        return cmp.compare(s2, s1)
    }

    init {
        cmp = c
    }
}
