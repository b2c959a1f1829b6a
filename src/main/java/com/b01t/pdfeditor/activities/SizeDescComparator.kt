package com.b01t.pdfeditor.activities

import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import java.util.Comparator

/**
 * Largest first, because the arguments are swapped. Sizes are compared as Double values, and
 * elements must be non-null ShowAllPdfModel.
 */
class SizeDescComparator : Comparator<Any?> {
    override fun compare(lhs: Any?, rhs: Any?): Int {
        return compareValues(
            (rhs as ShowAllPdfModel).size.toDouble(),
            (lhs as ShowAllPdfModel).size.toDouble()
        )
    }
}
