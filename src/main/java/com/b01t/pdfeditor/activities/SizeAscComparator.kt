package com.b01t.pdfeditor.activities

import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import java.util.Comparator

/**
 * Smallest first, comparing sizes as Double values. Non-ShowAllPdfModel or null elements throw.
 */
class SizeAscComparator : Comparator<Any?> {
    override fun compare(lhs: Any?, rhs: Any?): Int {
        return compareValues(
            (lhs as ShowAllPdfModel).size.toDouble(),
            (rhs as ShowAllPdfModel).size.toDouble()
        )
    }
}
