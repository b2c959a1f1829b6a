/*
 * Orders entries by size through compareValues on the converted values, so a size of 5 sorts ahead
 * of 12; sort option 4 uses it.
 */
package com.b01t.pdfeditor.activities

import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import java.util.Comparator

/**
 * Smallest first, comparing sizes as Double values.
 */
class SizeAscComparator : Comparator<ShowAllPdfModel> {
    override fun compare(lhs: ShowAllPdfModel, rhs: ShowAllPdfModel): Int {
        return compareValues(
            lhs.size.toDouble(),
            rhs.size.toDouble()
        )
    }
}
