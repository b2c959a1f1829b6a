package com.b01t.pdfeditor.activities

import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import java.util.Comparator

/**
 * Oldest first. Elements must be non-null ShowAllPdfModel or the cast throws.
 */
class DateModifiedAscComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return compareValues(
            (o1 as ShowAllPdfModel).dateModified,
            (o2 as ShowAllPdfModel).dateModified
        )
    }
}
