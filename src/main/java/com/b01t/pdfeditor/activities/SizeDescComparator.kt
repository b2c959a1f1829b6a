package com.b01t.pdfeditor.activities

import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import java.util.Comparator

/**
 * Largest first, because the arguments are swapped. Sizes are compared as Double values.
 */
class SizeDescComparator : Comparator<ShowAllPdfModel> {
    override fun compare(lhs: ShowAllPdfModel, rhs: ShowAllPdfModel): Int {
        return compareValues(
            rhs.size.toDouble(),
            lhs.size.toDouble()
        )
    }
}
